/*
 * Maps a synchronisation task onto the dsyc_task table. A task targets a client by id or serial
 * number and carries a status, retry counters, a validity window and timing fields. Through the
 * dsyc_task_x_resource join table it owns the many-to-many link to DatasyncResource. In the named
 * queries a task is open when finishedTime is 0 and validTill is after the given time or is 0, so
 * a 0 bound means unbounded. setTaskValue fills the entity from an incoming DatasyncTaskValue;
 * getTaskValue and getTaskStatus build outgoing values, the first with full resource payloads and
 * the second with resource ids only.
 */
package de.seldelia.datasync.datamodel;

import de.seldelia.datasync.datamodel.metainfo.DatasyncTaskMetainfo;
import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.maven.plugins.extendedObject.annotations.Equals;
import de.seldelia.maven.plugins.extendedObject.annotations.ToString;
import de.seldelia.util.jpa.entity.EntityBase;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "dsyc_task")
@NamedQueries({
		// Worked case: at time 1000, a task with validTill 500 is not open, while one with
		// validTill 0 is. The ByClient and ValidTime variants also require validFrom to be before
		// the time or 0; findOpenTasksByIdentifier and findAllOpenTasks do not check validFrom.
		// The ORDER BY startedTime variants list never-started tasks (startedTime 0) first. The
		// WithMeta and WithResources queries fetch the lazy collection in the same select, and
		// DISTINCT collapses the duplicate task rows that the join produces.
		@NamedQuery(name = "findOpenTasksByIdentifier", query = "SELECT t FROM DatasyncTask t WHERE identifier=?1 AND finishedTime=0 AND (validTill > ?2 OR validTill = 0)"),
		@NamedQuery(name = "findAllTasksPeriod", query = "SELECT t FROM DatasyncTask t WHERE (validFrom >= ?1 AND validFrom <= ?2) OR validFrom=0"),
		@NamedQuery(name = "findOpenTasksByClient", query = "SELECT t FROM DatasyncTask t WHERE client_id=?1 AND finishedTime=0 AND (validFrom < ?2 OR validFrom = 0) AND (validTill > ?2 OR validTill = 0)"),
		@NamedQuery(name = "findOpenTasksByClientSerialNumber", query = "SELECT t FROM DatasyncTask t WHERE client_serialNumber=?1 AND finishedTime=0 AND (validTill > ?2 OR validTill = 0) AND (validFrom < ?2 OR validFrom = 0)"),
		@NamedQuery(name = "findAllOpenTasks", query = "SELECT t FROM DatasyncTask t WHERE finishedTime=0 AND (validTill > ?1 OR validTill=0)"),
		@NamedQuery(name = "findAllTasksPeriodWithMeta", query = "SELECT DISTINCT t FROM DatasyncTask t LEFT JOIN FETCH t.metainfos WHERE (t.validFrom >= ?1 AND t.validFrom <= ?2) OR t.validFrom=0"),
		@NamedQuery(name = "findAllOpenTasksWithResources", query = "SELECT DISTINCT t FROM DatasyncTask t LEFT JOIN FETCH t.resources WHERE t.finishedTime=0 AND (t.validTill > ?1 OR t.validTill=0)"),
		@NamedQuery(name = "findAllOpenTasksByClientIdAndIdentifier", query = "SELECT t FROM DatasyncTask t WHERE client_id=?1 AND identifier=?2 AND finishedTime=0 AND (validTill > ?3 OR validTill=0) ORDER BY startedTime, validFrom"),
		@NamedQuery(name = "findAllOpenTasksByClientSerialNumberAndIdentifier", query = "SELECT t FROM DatasyncTask t WHERE client_serialNumber=?1 AND identifier=?2 AND finishedTime=0 AND (validTill > ?3 OR validTill=0) ORDER BY startedTime, validFrom"),
		@NamedQuery(name = "findAllOpenTasksByClientIdAndIdentifierAndValidTime", query = "SELECT t FROM DatasyncTask t WHERE client_id=?1 AND identifier=?2 AND finishedTime=0 AND (validTill > ?3 OR validTill=0) AND (validFrom < ?3 OR validFrom = 0) ORDER BY startedTime, validFrom"),
		@NamedQuery(name = "findAllOpenTasksByClientSerialNumberAndIdentifierAndValidTime", query = "SELECT t FROM DatasyncTask t WHERE client_serialNumber=?1 AND identifier=?2 AND finishedTime=0 AND (validTill > ?3 OR validTill=0) AND (validFrom < ?3 OR validFrom = 0) ORDER BY startedTime, validFrom") })
public class DatasyncTask extends EntityBase {
    private static final long serialVersionUID = -4851958464494126610L;
    
    // Hibernate's increment strategy assigns the highest TASK_ID seen plus one.
    @Id
	@Column(name = "TASK_ID")
	@GenericGenerator(name = "incrementer", strategy = "increment")
	@GeneratedValue(generator = "incrementer")
	@Equals
    @ToString
    private long taskId = 0;
	@Column(name = "ORIGINATOR")
	@Equals
    @ToString
    private String identifier = null;
	@Column(name = "CLIENT_ID")
	@Equals
    @ToString
    private long clientId = 0;
	@Column(name = "CLIENT_SERIALNUMBER")
	@Equals
    @ToString
    private String clientSerialNumber;
	// Filled from the state argument of setTaskValue, not from the incoming value.
	@Column(name = "TASK_STATUS")
	@Equals
    @ToString
    private int status = 0;
	@Column(name = "TASK_INFO")
	@Equals	    
	@ToString
    private String taskInfo = null;
	@Column(name = "MAX_RETRY")
	@Equals
    @ToString
    private int maxRetry = 0;
	@Column(name = "CURRENT_RETRY")
	@Equals
    @ToString
    private int currentRetry = 0;
	// The queries treat 0 as no lower bound, but setTaskValue replaces a 0 with the current time,
	// so only tasks written by other means keep it.
	@Column(name = "VALID_FROM")
	@Equals	    
	@ToString
    private long validFrom = 0;
	@Column(name = "VALID_TILL")
	@Equals
    @ToString
    private long validTill = 0;
	@Column(name = "STARTE_TIME")
	@Equals	    
	@ToString
    private long startedTime = 0;
	@Column(name = "LAST_RETRY_TIME")
	@Equals	    
	@ToString
    private long lastRetryTime = 0;
	// 0 means unfinished; every open-task query filters on finishedTime=0.
	@Column(name = "FINISH_TIME")
	@Equals	    
	@ToString
    private long finishedTime = 0;
	@Column(name = "ERROR_MESSAGE")
	@Equals	    
	@ToString
    private String errorMessage = null;
	@Column(name = "REMARK")
	@Equals	    
	@ToString
    private String remark = null;
	@Column(name = "LAST_ANNOUNCE_TIME")
	@Equals	    
	@ToString
    private long lastAnnounceTime = 0;

	// Cascades every operation to the metainfos but, unlike the resource side, has no orphan
	// removal, so a metainfo dropped from this list keeps its row.
	@OneToMany(targetEntity = DatasyncTaskMetainfo.class, mappedBy = "pk.taskId", cascade = CascadeType.ALL, fetch=FetchType.LAZY )
	private List<DatasyncTaskMetainfo> metainfos = new ArrayList<DatasyncTaskMetainfo>();

	// This is the owning side, and its join table rows are written from this list. No cascade is
	// set, so linked resources are not saved through the task.
	@ManyToMany(targetEntity = DatasyncResource.class, fetch=FetchType.LAZY)
	@JoinTable(name = "dsyc_task_x_resource", joinColumns = @JoinColumn(name = "TASK_ID"), inverseJoinColumns = @JoinColumn(name = "RESOURCE_ID"))
	private List<DatasyncResource> resources = new ArrayList<DatasyncResource>();
	
	// Not persisted; it holds only in-memory selection state.
	@Transient
	private boolean selected = false;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public long getClientId() {
		return clientId;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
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

	public List<DatasyncTaskMetainfo> getMetainfos() {
		return metainfos;
	}

	public void setMetainfos(List<DatasyncTaskMetainfo> metainfos) {
		this.metainfos = metainfos;
	}

	public List<DatasyncResource> getResources() {
		return resources;
	}

	public void setResources(List<DatasyncResource> resources) {
		this.resources = resources;
	}

	// Updates only this owning list; the resource's datasyncTasks list is not changed in memory.
	public void addResources(DatasyncResource resource) {
		this.resources.add(resource);
	}

	public int getCurrentRetry() {
		return currentRetry;
	}

	public void setCurrentRetry(int currentRetry) {
		this.currentRetry = currentRetry;
	}

	public long getStartedTime() {
		return startedTime;
	}

	public void setStartedTime(long startedTime) {
		this.startedTime = startedTime;
	}

	public long getLastRetryTime() {
		return lastRetryTime;
	}

	public void setLastRetryTime(long lastRetryTime) {
		this.lastRetryTime = lastRetryTime;
	}

	public long getFinishedTime() {
		return finishedTime;
	}

	public void setFinishedTime(long finishedTime) {
		this.finishedTime = finishedTime;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public String getName() {
		// Concatenates the id and identifier with no separator. For example, id 7 and identifier
		// "x" give "7x".
		return "" + this.getTaskId() + this.identifier;
	}

	@Override
	public Object getPrimaryKey() {
		return this.getTaskId();
	}

	public String getClientSerialNumber() {
		return clientSerialNumber;
	}

	public void setClientSerialNumber(String clientSerialNumber) {
		this.clientSerialNumber = clientSerialNumber;
	}

	public long getLastAnnounceTime() {
		return lastAnnounceTime;
	}

	public void setLastAnnounceTime(long lastAnnounceTime) {
		this.lastAnnounceTime = lastAnnounceTime;
	}

	// Status, retry counters and timing fields other than validity and announce time are not
	// copied. Both lazy collections are read here, so they must already be loaded or the
	// persistence context must still be open.
	public DatasyncTaskValue getTaskValue() {
		DatasyncTaskValue datasyncTaskValue = new DatasyncTaskValue();
		datasyncTaskValue.setClientId(this.getClientId());
		datasyncTaskValue.setClientSerialNumber(this.getClientSerialNumber());
		datasyncTaskValue.setTaskId(this.getTaskId());
		datasyncTaskValue.setIdentifier(this.getIdentifier());
		datasyncTaskValue.setMaxRetry(this.getMaxRetry());
		datasyncTaskValue.setMetainfos(this.getMetainfoValues());
		datasyncTaskValue.setResources(this.getResourceValues());
		datasyncTaskValue.setTaskInfo(this.getTaskInfo());
		datasyncTaskValue.setValidFrom(this.getValidFrom());
		datasyncTaskValue.setValidTill(this.getValidTill());
		datasyncTaskValue.setLastAnnounceTime(this.getLastAnnounceTime());
		return datasyncTaskValue;
	}

	// The taskId is not taken from the value. Metainfos are appended and keyed with the current
	// taskId, which is 0 on a task that has not been persisted yet.
	public void setTaskValue(DatasyncTaskValue value, int state) {
		this.setStatus(state);
		this.setClientId(value.getClientId());
		this.setClientSerialNumber(value.getClientSerialNumber());
		this.setIdentifier(value.getIdentifier());
		this.setMaxRetry(value.getMaxRetry());
		this.setMetainfoValues(value.getMetainfos());
		this.setTaskInfo(value.getTaskInfo());
		this.setValidFrom(value.getValidFrom());
		this.setValidTill(value.getValidTill());
		this.setLastAnnounceTime(value.getLastAnnounceTime());
		
		// The check runs after the value's validFrom has been copied, so a 0 coming from the
		// caller becomes the current time in milliseconds.
		if (this.getValidFrom()==0) {
			this.setValidFrom(System.currentTimeMillis());
		}
	}

	// Builds a status report from the task's own state and adds only the resource ids, in list
	// order, so no payload is loaded.
	public DatasyncStatusValue getTaskStatus() {
		DatasyncStatusValue datasyncStatusValue = new DatasyncStatusValue();
		datasyncStatusValue.setClientId(this.getClientId());
		datasyncStatusValue.setSerialNumber(this.getClientSerialNumber());
		datasyncStatusValue.setErrorMessage(this.getErrorMessage());
		datasyncStatusValue.setFinishedTime(this.getFinishedTime());
		datasyncStatusValue.setIdentifier(this.getIdentifier());
		datasyncStatusValue.setLastRetryTime(this.getLastRetryTime());
		datasyncStatusValue.setRetryCount(this.getCurrentRetry());
		datasyncStatusValue.setStartedTime(this.getStartedTime());
		datasyncStatusValue.setTaskId(this.getTaskId());
		datasyncStatusValue.setValidFrom(this.getValidFrom());
		datasyncStatusValue.setValidTill(this.getValidTill());
		datasyncStatusValue.setStatus(this.getStatus());
		datasyncStatusValue.setTaskInfo(this.getTaskInfo());
		datasyncStatusValue.setLastAnnounceTime(this.getLastAnnounceTime());
		// A null or empty resource list adds no ids.
		if (this.resources != null && this.resources.size() > 0) {
			for (DatasyncResource resource : this.resources) {
				datasyncStatusValue.addResourceId(resource.getResourceId());
			}
		}
		return datasyncStatusValue;
	}

	// A null list adds nothing. Each value becomes a new metainfo keyed by the current taskId and
	// appended to the existing ones.
	public void setMetainfoValues(List<DatasyncMetainfoValue> values) {
		if (values != null) {
			for (DatasyncMetainfoValue value : values) {
				DatasyncTaskMetainfo meta = new DatasyncTaskMetainfo(value, this.getTaskId());
				metainfos.add(meta);
			}
		}
	}

	// Builds a new list on each call, one value per metainfo in list order.
	private ArrayList<DatasyncMetainfoValue> getMetainfoValues() {
		ArrayList<DatasyncMetainfoValue> list = new ArrayList<DatasyncMetainfoValue>();
		for (DatasyncTaskMetainfo value : metainfos) {
			list.add(value.getMetainfoValue());
		}
		return list;
	}

	// Each entry comes from getResourceValue, so every linked resource's payload is loaded.
	private ArrayList<DatasyncResourceValue> getResourceValues() {
		ArrayList<DatasyncResourceValue> list = new ArrayList<DatasyncResourceValue>();
		for (DatasyncResource value : resources) {
			list.add(value.getResourceValue());
		}
		return list;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
