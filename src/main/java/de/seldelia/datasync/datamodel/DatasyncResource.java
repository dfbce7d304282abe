/*
 * Maps one synchronisation resource onto the dsyc_resource table and converts it to and from
 * DatasyncResourceValue objects. A resource holds a lazily loaded binary payload, a name, an
 * originator, a validity window, a checksum and a content flag. Its metainfo rows are owned by the
 * resource and cascaded with it. The link to tasks is only the inverse side of the many-to-many
 * that DatasyncTask.resources owns. getResourceValue copies the payload bytes, while
 * getResourceInfo leaves them out. setResourceValue builds metainfos with whatever resourceId
 * holds at that moment, which is 0 until an id has been assigned.
 */
package de.seldelia.datasync.datamodel;

import de.seldelia.datasync.datamodel.metainfo.DatasyncResourceMetainfo;
import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.util.jpa.entity.EntityBase;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "dsyc_resource")
@NamedQueries({
		// findResourceInfosPeriod returns seven-column Object[] rows rather than entities, so the
		// payload is never selected; its validFrom range is inclusive at both ends.
		// findAllResourcesByMetaValue joins without DISTINCT, so a resource with two matching
		// metainfos comes back twice.
		@NamedQuery(name = "findAllResources", query = "SELECT r FROM DatasyncResource r"),
		@NamedQuery(name = "findAllResourcesByMetaValue", query = "SELECT r FROM DatasyncResource r, IN (r.metainfos) mi WHERE mi.value=?1"), 
		@NamedQuery(name = "findResourceInfosPeriod", query = "SELECT r.resourceId, r.identifier, r.resourceName, r.validFrom, r.validTill, r.checksum, r.contentPresent FROM DatasyncResource r WHERE validFrom >= ?1 AND validFrom <= ?2"),
		@NamedQuery(name = "findResourceById", query = "SELECT r FROM DatasyncResource r WHERE r.resourceId=?1"),
		@NamedQuery(name = "findResourcesByTaskId", query = "SELECT r FROM DatasyncResource r, IN (r.datasyncTasks) t WHERE t.taskId=?1") })
public class DatasyncResource extends EntityBase {
	// The largest value the int length attribute of the column can carry.
	@Transient
	private static final int BLOB_SIZE = Integer.MAX_VALUE; /* 2 GB */
	private static final long serialVersionUID = 7556962917407588073L;

	// Hibernate's increment strategy assigns the highest RESOURCE_ID seen plus one.
	@Id
	@Column(name = "RESOURCE_ID")
	@GenericGenerator(name = "incrementer", strategy = "increment")
	@GeneratedValue(generator = "incrementer")
	private long resourceId = 0;
	@Column(name = "ORIGINATOR")
	private String identifier = null;

	@Column(name = "RES_NAME")
	private String resourceName = null;

	@Column(name = "VALID_FROM")
	private long validFrom = 0;
	@Column(name = "VALID_TILL")
	private long validTill = 0;
	// The length comes from BLOB_SIZE, so the column is declared at the int maximum.
	@Basic(fetch = FetchType.LAZY)
	@Lob
	@Column(name = "RES_DATA", length = BLOB_SIZE)
	private byte[] resource = null;
	// Defaults to an empty string rather than null.
	@Column(name = "CHECKSUM")
	private String checksum = "";
	// Set to true by setResource for a non-empty array and never set back to false there; only
	// setContentPresent clears it.
	@Column(name = "FILLED")
	private boolean contentPresent = false;

	// The metainfo composite key carries the resource id. ALL with DELETE_ORPHAN also deletes a
	// metainfo row once it is dropped from this list.
	@OneToMany(targetEntity = DatasyncResourceMetainfo.class, mappedBy = "pk.resourceId", fetch = FetchType.EAGER)
	@Cascade({ CascadeType.ALL, CascadeType.DELETE_ORPHAN })
	private List<DatasyncResourceMetainfo> metainfos = new ArrayList<DatasyncResourceMetainfo>();

	// This is the inverse side, so changing only this list writes nothing to the join table; links
	// are stored from DatasyncTask.resources.
	@ManyToMany(targetEntity = DatasyncTask.class, mappedBy = "resources", fetch = FetchType.LAZY )
	private List<DatasyncTask> datasyncTasks = new ArrayList<DatasyncTask>();

	public long getResourceId() {
		return resourceId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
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

	public byte[] getResource() {
		return resource;
	}

	public void setResource(byte[] resource) {
		// A null or zero-length array leaves contentPresent as it was, so an earlier true survives
		// clearing the payload.
		if (resource!=null && resource.length>0) {
			this.contentPresent=true;
		}
		this.resource = resource;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public List<DatasyncResourceMetainfo> getMetainfos() {
		return metainfos;
	}

	public List<DatasyncTask> getDatasyncTasks() {
		return datasyncTasks;
	}

	public void setDatasyncTasks(List<DatasyncTask> datasyncTasks) {
		this.datasyncTasks = datasyncTasks;
	}

	public void setMetainfos(ArrayList<DatasyncResourceMetainfo> metainfos) {
		this.metainfos = metainfos;
	}

	@Override
	public String getName() {
		// Concatenates the id and identifier with no separator. For example, id 12 and identifier
		// "abc" give "12abc", and a null identifier gives "12null".
		return "" + this.getResourceId() + this.identifier;
	}

	public boolean isContentPresent() {
		return contentPresent;
	}

	public void setContentPresent(boolean contentPresent) {
		this.contentPresent = contentPresent;
	}

	@Override
	public Object getPrimaryKey() {
		return this.getResourceId();
	}

	// Copies every field including the payload bytes, which forces the lazy blob to load. The
	// identifier is not copied.
	public DatasyncResourceValue getResourceValue() {
		DatasyncResourceValue datasyncResourceValue = new DatasyncResourceValue();
		datasyncResourceValue.setResourceId(this.getResourceId());
		datasyncResourceValue.setChecksum(this.getChecksum());
		datasyncResourceValue.setResource(this.getResource());
		datasyncResourceValue.setValidFrom(this.getValidFrom());
		datasyncResourceValue.setValidTill(this.getValidTill());
		datasyncResourceValue.setMetainfos(this.getMetainfoValues());
		datasyncResourceValue.setResourceName(this.getResourceName());
		datasyncResourceValue.setContentPresent(this.isContentPresent());
		return datasyncResourceValue;
	}

	// Same as getResourceValue but without the payload, for callers that only need metadata.
	public DatasyncResourceValue getResourceInfo() {
		DatasyncResourceValue datasyncResourceValue = new DatasyncResourceValue();
		datasyncResourceValue.setResourceId(this.getResourceId());
		datasyncResourceValue.setChecksum(this.getChecksum());
		datasyncResourceValue.setValidFrom(this.getValidFrom());
		datasyncResourceValue.setValidTill(this.getValidTill());
		datasyncResourceValue.setMetainfos(this.getMetainfoValues());
		datasyncResourceValue.setResourceName(this.getResourceName());
		datasyncResourceValue.setContentPresent(this.isContentPresent());
		return datasyncResourceValue;
	}

	public void setResourceValue(DatasyncResourceValue value, String identifier, long taskId) {
		this.setChecksum(value.getChecksum());
		this.setIdentifier(identifier);
		// Appends to the existing metainfos instead of replacing them, so applying the same value
		// twice duplicates the entries.
		this.setMetainfoValues(value.getMetainfos());
		if (value.getResource()!=null && value.getResource().length>0) {
			contentPresent=true;
		}
		this.setResource(value.getResource());
		this.setResourceName(value.getResourceName());
		this.setValidFrom(value.getValidFrom());
		this.setValidTill(value.getValidTill());
	}

	// Builds a new list on each call, one value per metainfo in list order.
	public ArrayList<DatasyncMetainfoValue> getMetainfoValues() {
		ArrayList<DatasyncMetainfoValue> list = new ArrayList<DatasyncMetainfoValue>();
		for (DatasyncResourceMetainfo value : metainfos) {
			list.add(value.getMetainfoValue());
		}
		return list;
	}

	// A null list adds nothing. Each new metainfo takes the current resourceId, so on a resource
	// that has not been persisted yet it records 0.
	public void setMetainfoValues(List<DatasyncMetainfoValue> values) {
		if (values != null) {
			for (DatasyncMetainfoValue value : values) {
				DatasyncResourceMetainfo meta = new DatasyncResourceMetainfo(value, this.getResourceId());
				metainfos.add(meta);
			}
		}
	}
	
	// A null argument returns false. Otherwise it scans the metainfos in order and stops at the
	// first whose value equals the argument.
	public boolean containsMetaVale(String value) {
		if (value!=null) {
			for (DatasyncResourceMetainfo element : this.metainfos) {
				if (element.getValue().equals(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Method setter for resourceId
	 *
	 * @param resourceId the resourceId to set
	 */
	public void setResourceId(long resourceId)
	{
		this.resourceId = resourceId;
	}
}
