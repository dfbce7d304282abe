/*
 * Carries the full instructions of one task in both directions: createNewTask and updateTask take
 * it in, getTaskById and downloadTaskInstructions give it back. Besides identification and the
 * validity window it nests meta infos and whole DatasyncResourceValue objects with their bytes,
 * whereas DatasyncStatusValue lists only resource IDs. Both lists start empty and are handed out
 * by reference.
 */
package de.seldelia.domain.values.datasync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The instructions of a task: what it is for, its validity, meta infos and resources.
 */
public class DatasyncTaskValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private long taskId;
	private String identifier;
	private long clientId;
	/**
	 * The tests read it back as DatasyncStatusValue.serialNumber;
	 * getTasksByClientSNForEventResponse finds a value such as "box:SN14" by serial "SN14" and
	 * prefix "box".
	 */
	private String clientSerialNumber;
	private String taskInfo;
	/**
	 * Stored as given; the tests read the same number back from getTaskById, for example 3.
	 */
	private int maxRetry;
	private long validFrom;
	/**
	 * In the tests a value of 0 means no end: a task with validFrom in the past and validTill left
	 * at 0 can still be run.
	 */
	private long validTill;
	private long lastAnnounceTime;
	private List<DatasyncMetainfoValue> metainfos = new ArrayList<DatasyncMetainfoValue>();
	private List<DatasyncResourceValue> resources = new ArrayList<DatasyncResourceValue>();

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public long getClientId() {
		return clientId;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public String getClientSerialNumber() {
		return clientSerialNumber;
	}

	public void setClientSerialNumber(String clientSerialNumber) {
		this.clientSerialNumber = clientSerialNumber;
	}

	public String getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(String taskInfo) {
		this.taskInfo = taskInfo;
	}

	public int getMaxRetry() {
		return maxRetry;
	}

	public void setMaxRetry(int maxRetry) {
		this.maxRetry = maxRetry;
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

	public long getLastAnnounceTime() {
		return lastAnnounceTime;
	}

	public void setLastAnnounceTime(long lastAnnounceTime) {
		this.lastAnnounceTime = lastAnnounceTime;
	}

	public List<DatasyncMetainfoValue> getMetainfos() {
		return metainfos;
	}

	public void setMetainfos(List<DatasyncMetainfoValue> metainfos) {
		this.metainfos = metainfos;
	}

	public List<DatasyncResourceValue> getResources() {
		return resources;
	}

	public void setResources(List<DatasyncResourceValue> resources) {
		this.resources = resources;
	}

	/**
	 * Appends to the current list, so after setResources it appends to the list that was passed
	 * in.
	 */
	public void addResources(DatasyncResourceValue resource) {
		this.resources.add(resource);
	}
}
