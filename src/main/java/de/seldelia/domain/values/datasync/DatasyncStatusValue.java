/*
 * Reports the state of one task to the management side: its client, the times it started, last
 * retried, finished and was last announced, its retry count, its error text and the IDs of its
 * resources. status holds a DataSyncTaskStatus ID rather than the enum value;
 * DataSyncTaskStatus.get maps it back and yields null for an unknown ID. Resource IDs can only be
 * appended through addResourceId, and the tests read the created resources' IDs from this list in
 * the order the task listed them.
 */
package de.seldelia.domain.values.datasync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of a task as the management side follows it, with the IDs of its resources.
 */
public class DatasyncStatusValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private long taskId;
	private String identifier;
	private long clientId;
	private String serialNumber;
	private String taskInfo;
	/**
	 * One of the DataSyncTaskStatus IDs 0 to 5; the tests compare it against the ID fields.
	 */
	private int status;
	/**
	 * In the tests the first instruction fetch or download sets it to 1, each further fetch adds
	 * 1, and increaseTaskRetryById adds 1 as well.
	 */
	private int retryCount;
	private long validFrom;
	private long validTill;
	private long startedTime;
	private long lastRetryTime;
	private long finishedTime;
	/**
	 * The management test expects the text after the second semicolon of an error report given to
	 * finishTask, or null when that text is empty.
	 */
	private String errorMessage;
	private long lastAnnounceTime;
	/**
	 * Starts empty; in the batch test the shared resource's ID is the last entry of each task's
	 * list.
	 */
	private List<Long> resourceIds = new ArrayList<Long>();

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

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(String taskInfo) {
		this.taskInfo = taskInfo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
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

	public long getLastAnnounceTime() {
		return lastAnnounceTime;
	}

	public void setLastAnnounceTime(long lastAnnounceTime) {
		this.lastAnnounceTime = lastAnnounceTime;
	}

	/**
	 * Returns the live list, not a copy; there is no setter, only addResourceId.
	 */
	public List<Long> getResourceIds() {
		return resourceIds;
	}

	public void addResourceId(long resourceId) {
		this.resourceIds.add(resourceId);
	}
}
