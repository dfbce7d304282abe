/*
 * Carries one resource between the facades and their callers as a plain serializable bean: an ID,
 * a name, a checksum, the payload bytes, a validity window held as long values and a list of
 * key/value meta infos. The getters return the stored array and list themselves, so a caller that
 * changes them changes this value.
 */
package de.seldelia.domain.values.datasync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A resource of a task: its binary payload, checksum, validity and meta infos.
 */
public class DatasyncResourceValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private long resourceId;
	private String resourceName;
	private String checksum;
	private byte[] resource;
	private long validFrom;
	private long validTill;
	/**
	 * Kept apart from resource: the tests expect it false for a resource created with null bytes
	 * and true once bytes have been uploaded or attached.
	 */
	private boolean contentPresent;
	/**
	 * Starts as an empty list, so callers such as the test helpers add to it directly without
	 * calling the setter.
	 */
	private List<DatasyncMetainfoValue> metainfos = new ArrayList<DatasyncMetainfoValue>();

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public byte[] getResource() {
		return resource;
	}

	public void setResource(byte[] resource) {
		this.resource = resource;
	}

	public long getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(long validFrom) {
		this.validFrom = validFrom;
	}

	public long getValidTill() {
		return validTill;
	}

	public void setValidTill(long validTill) {
		this.validTill = validTill;
	}

	public boolean isContentPresent() {
		return contentPresent;
	}

	public void setContentPresent(boolean contentPresent) {
		this.contentPresent = contentPresent;
	}

	public List<DatasyncMetainfoValue> getMetainfos() {
		return metainfos;
	}

	public void setMetainfos(List<DatasyncMetainfoValue> metainfos) {
		this.metainfos = metainfos;
	}
}
