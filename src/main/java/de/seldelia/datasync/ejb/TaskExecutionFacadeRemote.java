package de.seldelia.datasync.ejb;

import de.seldelia.datasync.exception.ResourceException;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;

import javax.ejb.Remote;

/**
 * Remote view of TaskExecutionFacadeBean. Calls through it pass arguments and results by value.
 * uploadResource rejects null or empty data with ResourceException.
 */
@Remote
public interface TaskExecutionFacadeRemote {
	/** JNDI name */
	static final String JNDI_NAME = "datasync/TaskExecutionFacade/remote";
	
	/**
	 * Downloads a resource of the task.
	 */
	DatasyncResourceValue downloadResource(long taskId, long resourceId) throws TaskException;
	
	/**
	 * Receives resource
	 */
	void uploadResource(long taskId, long resourceId, byte[] data) throws TaskException, ResourceException;
	
	/**
	 * Downloads the task instructions.
	 */
	DatasyncTaskValue downloadTaskInstructions(long taskId) throws TaskException;

	/**
	 * Changes task status.
	 */
	DatasyncStatusValue changeTaskStatus(long taskId, int status) throws TaskException;

	/**
	 * Finishes the task.
	 */
	void finishTask(long taskId, String message) throws TaskException;

	/**
	 * Finishes the task and returns false instead of throwing on errors.
	 */
	boolean finishTaskSilently(long taskId, String message);

	
}
