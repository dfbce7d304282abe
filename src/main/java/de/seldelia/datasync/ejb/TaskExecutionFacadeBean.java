/*
 * Exposes task execution to clients through one stateless EJB bound under both a local and a
 * remote view. After the container injects the "datasync" entity manager, initImpl wraps it in a
 * DatasyncTaskManager, and every business method forwards its task and resource ids to that
 * manager. Upload rejects missing data before delegating, and finishTaskSilently turns a
 * TaskException from finishing into a false return instead of an exception.
 */
package de.seldelia.datasync.ejb;

import de.seldelia.datasync.exception.ResourceException;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.datasync.task.DatasyncTaskManager;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.ejb.annotations.tags.Business;
import de.seldelia.ejb.annotations.tags.JndiLocalBinding;
import de.seldelia.ejb.annotations.tags.JndiRemoteBinding;

import javax.annotation.PostConstruct;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * EJB implementation of task execution facade
 */
@Stateless(name = "TaskExecutionFacade")
@Remote(TaskExecutionFacadeRemote.class)
@Local(TaskExecutionFacadeLocal.class)
@JndiLocalBinding(localJndiBinding = "datasync/TaskExecutionFacade")
@JndiRemoteBinding(remoteJndiBinding = "datasync/TaskExecutionFacade")
public class TaskExecutionFacadeBean implements TaskExecutionFacadeRemote, TaskExecutionFacadeLocal {
	/** Logger */
	private static final Log log = LogFactory.getLog(TaskExecutionFacadeBean.class);

	/** EJB Entity Manager to connect to database */
	@PersistenceContext(unitName = "datasync")
	private EntityManager entityManager = null;
	
	/** Task manager */
	private DatasyncTaskManager taskManager = null;
	
	/**
	 * EJB Annotated method which is called after successful initialization of the
	 * EJB (constructor, allocate resources...).
	 */
	@PostConstruct
	private void initImpl() {
		// This must run after injection; building the manager in a field initializer or in the
		// constructor would hand it a null entity manager.
		this.taskManager = new DatasyncTaskManager(entityManager);
	}
	
	@Override
	@Business(viewType = "both")
	public DatasyncResourceValue downloadResource(final long taskId, final long resourceId) throws TaskException {
		// Any TaskException from the manager reaches the caller unchanged.
		return taskManager.downloadResource(taskId, resourceId);
	}

	@Override
	@Business(viewType = "both")
	public void uploadResource(long taskId, long resourceId, byte[] data) throws TaskException, ResourceException {
		// Null and zero-length arrays are both refused here with ResourceException, so the manager
		// is never called with empty data.
		if(data==null||data.length==0){
			throw new ResourceException("No resource data received");
		}
		taskManager.uploadResource(taskId, resourceId, data);
	}

	@Override
	@Business(viewType = "both")
	public DatasyncTaskValue downloadTaskInstructions(long taskId) throws TaskException {
		return taskManager.downloadTaskInstructions(taskId);
	}

	@Override
	@Business(viewType = "both")
	public DatasyncStatusValue changeTaskStatus(long taskId, int status) throws TaskException {
		// The status is passed through as a raw int without any range check at this level.
		return taskManager.changeTaskStatus(taskId, status);
	}

	@Override
	@Business(viewType = "both")
	public void finishTask(long taskId, String message) throws TaskException {
		taskManager.finishTask(taskId, message);
	}

	@Override
	@Business(viewType = "both")
	public boolean finishTaskSilently(long taskId, String message) {
		// Only TaskException is caught; runtime exceptions from the manager still propagate to the
		// caller.
		try {
			taskManager.finishTask(taskId, message);
			return true;
		}
		catch(TaskException ex) {
			// The exception and its detail are dropped, so the caller learns only that finishing
			// failed.
			return false;
		}
	}
	
}
