package de.seldelia.datasync.task;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.datasync.datamodel.metainfo.DatasyncResourceMetainfo;
import de.seldelia.datasync.datamodel.metainfo.DatasyncTaskMetainfo;
import de.seldelia.datasync.exception.ResourceException;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.datasync.task.dao.DatasyncMetainfoDAO;
import de.seldelia.datasync.task.dao.DatasyncResourceDAO;
import de.seldelia.datasync.task.dao.DatasyncResourceMetainfoDAO;
import de.seldelia.datasync.task.dao.DatasyncTaskDAO;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.util.constants.internalStates.datasync.DataSyncTaskStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatasyncTaskManager {

	private static final Log log = LogFactory.getLog(DatasyncTaskManager.class);

	private final EntityManager entityManager;
	private final DatasyncTaskDAO taskDAO;
	private final DatasyncResourceDAO resourceDAO;
	private final DatasyncMetainfoDAO taskMetainfoDAO;
	private final DatasyncResourceMetainfoDAO datasyncResourceMetainfoDAO;

	public DatasyncTaskManager(EntityManager em) {
		entityManager = em;
		taskDAO = DatasyncTaskDAO.newInstance(entityManager);
		taskMetainfoDAO = DatasyncMetainfoDAO.newInstance(entityManager);
		resourceDAO = DatasyncResourceDAO.newInstance(entityManager);
		datasyncResourceMetainfoDAO = DatasyncResourceMetainfoDAO.newInstance(entityManager);
	}

	/**
	 * Creates a new task using the given {@link DatasyncTaskValue} data.
	 * 
	 * @param taskValue
	 *            - The new task data to create
	 * @return A status value from the persisted entity
	 */
	public DatasyncStatusValue createNewTask(DatasyncTaskValue taskValue) {
		return persistTask(taskValue).getTaskStatus();
	}

	private DatasyncTask persistTask(DatasyncTaskValue taskValue) {
		final DatasyncTask task = new DatasyncTask();
		// The task is created before its resources are handled, since createOrUpdate gives each
		// new resource task.getTaskId().
		taskDAO.createEntity(task);

		final List<DatasyncResourceValue> resourceValues = taskValue.getResources();
		final ArrayList<DatasyncResource> resources = new ArrayList<>();
		// A null or empty resource list gives a task with an empty resource list.
		if (resourceValues != null && resourceValues.size() > 0) {
			Iterator<DatasyncResourceValue> iterator = resourceValues.iterator();
			while (iterator.hasNext()) {
				DatasyncResourceValue resourceValue = iterator.next();
				createOrUpdate(resourceValue, resources, taskValue, task);
			}
		}

		// A new task always starts in INITIAL, whatever status the value carries.
		task.setTaskValue(taskValue, DataSyncTaskStatus.INITIAL.ID);
		task.setResources(resources);
		return task;
	}

	/**
	 * Change the status for a task
	 * 
	 * @param taskId
	 *            - Task identifier which state should be changed
	 * @param status
	 *            - State that is assign to the task
	 * @return The new status of the task in a status value
	 * @throws TaskException
	 *             - Thrown if the new status is wrong
	 */
	public DatasyncStatusValue changeTaskStatus(long taskId, int status) throws TaskException {
		// The status must first be a known state and then an allowed move from the current one. A
		// task that is not found makes findTaskById throw.
		if (!checkAssignedState(status))
			throw new TaskException(status + " is not a vaild state for a task");
		DatasyncTask datasyncTask = findTaskById(taskId);
		if (datasyncTask != null) {
			int taskStatus = datasyncTask.getStatus();
			if (changeStateCheck(taskStatus, status)) {
				datasyncTask.setStatus(status);
				return datasyncTask.getTaskStatus();
			} else
				throw new TaskException("Wrong state change from " + taskStatus + " to " + status);
		} else
			throw new TaskException("No task found with ID: " + taskId);
	}

	/**
	 * Returns a {@link DatasyncTask} with the given ID.
	 * 
	 * @param taskId
	 *            - Given ID for fetching the {@link DatasyncTask}
	 * @return The fetched {@link DatasyncTask} with the given ID. If no one was
	 *         found a {@link TaskException} will be raised.
	 * @throws TaskException
	 */
	public DatasyncTask findTaskById(long taskId) throws TaskException {
		// Never returns null; a missing task always ends in a TaskException.
		DatasyncTask task = taskDAO.findByPrimaryKey(taskId);
		if (task != null)
			return task;
		else
			throw new TaskException("No task found with ID: " + taskId);
	}

	/**
	 * Fetches all tasks inside the given interval of time.
	 * 
	 * @param startTime
	 *            - Start time
	 * @param endTime
	 *            - End time
	 * @return A list of {@link DatasyncTask} objects.
	 */
	public List<DatasyncTask> getAllTasksInformationPeriod(long startTime, long endTime) {
		return taskDAO.findAllTasksPeriod(startTime, endTime);
	}

	/**
	 * Find all open tasks.
	 * 
	 * @param clientId
	 *            - The client identifier to check for.
	 * @param announcementInterval
	 *            - The announcement interval.
	 * @return A list of {@link DatasyncTask} objects.
	 */
	public List<DatasyncTask> findTasksForEventResponse(long clientId, int announcementInterval) {
		// Open tasks are looked up as of the current time, and then limited by the announcement
		// interval.
		List<DatasyncTask> tasks = taskDAO.findOpenTasksByClient(clientId, System.currentTimeMillis());
		return checkAnnounceTimer(tasks, announcementInterval);
	}

	private List<DatasyncTask> checkAnnounceTimer(List<DatasyncTask> tasks, int announcementInterval) {
		final List<DatasyncTask> resultTask = new ArrayList<DatasyncTask>();
		if (tasks != null) {
			for (DatasyncTask datasyncTask : tasks) {
				// A last announce time of 0 means the task was never announced, so it is always
				// returned. Otherwise the task is returned only after the interval, in
				// milliseconds, has passed. For example, with an interval of 60000 and a last
				// announce at t=1000000, the task is returned again from t=1060001 on.
				if (datasyncTask.getLastAnnounceTime() == 0
						|| datasyncTask.getLastAnnounceTime() < System.currentTimeMillis() - announcementInterval) {
					resultTask.add(datasyncTask);
					// Stamping the managed task here means another call within the interval leaves
					// it out.
					datasyncTask.setLastAnnounceTime(System.currentTimeMillis());
				}
			}
		}
		return resultTask;
	}

	/**
	 * Returns a {@link DatasyncResource} with the given resource ID.
	 * 
	 * @param resourceId
	 *            - The resource ID to fetch.
	 * @return The {@link DatasyncResource} with the given ID.
	 */
	public DatasyncResource findResourceById(long resourceId) {
		// A missing resource ends in a ResourceException, not in null.
		DatasyncResource resource = resourceDAO.findByPrimaryKey(resourceId);
		if (resource != null)
			return resource;
		else
			throw new ResourceException("No resource found with ID: " + resourceId);
	}

	/**
	 * Creates a batch of {@link DatasyncTask} using the given list of tasks or
	 * using a single {@link DatasyncResource}. The resource ID inside the
	 * {@link DatasyncResourceValue} will overwritten!
	 * 
	 * @param newTasks
	 *            - The new tasks to create
	 * @return A list of status values
	 * @throws TaskException
	 *             - Thrown if the given list is empty
	 */
	public List<DatasyncStatusValue> createBatchTask(List<DatasyncTaskValue> newTasks,
			DatasyncResourceValue uniqueResource) throws TaskException {
		// A null or empty list is rejected before anything is persisted.
		if (newTasks != null && newTasks.size() > 0) {
			List<DatasyncStatusValue> statusValues = new ArrayList<DatasyncStatusValue>();
			long commonResourceId = 0;

			if (uniqueResource != null) {
				// A positive ID only counts if the resource can be loaded with its meta info. In
				// that case the stored value replaces the given one. Otherwise the ID drops to 0,
				// so the first task persists the resource as new.
				commonResourceId = uniqueResource.getResourceId();

				if (commonResourceId > 0) {
					DatasyncResource res = getResourceWithMetaById(commonResourceId);
					if (res != null)
						uniqueResource = res.getResourceValue();
					else
						commonResourceId = 0;
				} else
					commonResourceId = 0;
			}

			for (DatasyncTaskValue datasyncTaskValue : newTasks) {
				if (uniqueResource != null) {
					// The same value object is changed and added on every pass. This overwrites
					// whatever resource ID the caller put in it.
					uniqueResource.setResourceId(commonResourceId);
					datasyncTaskValue.addResources(uniqueResource);
				}
				DatasyncStatusValue datasyncStatusValue = createNewTask(datasyncTaskValue);
				if (uniqueResource != null) {
					List<Long> resourceIDs = datasyncStatusValue.getResourceIds();
					// Carries the ID of the last resource of the task just created into the next
					// pass. From the second task on, createOrUpdate sees an ID other than 0, so it
					// reuses the stored resource instead of persisting another copy. For example,
					// if the first task stores the shared resource as ID 57, every later task is
					// linked to 57.
					commonResourceId = resourceIDs.get(resourceIDs.size() - 1);
				}
				statusValues.add(datasyncStatusValue);
			}

			return statusValues;
		} else {
			// Reached for both a null and an empty task list.
			throw new TaskException("List of multi task is emtpty");
		}
	}

	/**
	 * Attache a {@link DatasyncResourceValue} to the given task ID. If the task
	 * has no resource a new resource will be added.
	 * 
	 * @param taskId
	 *            - Task identifier for which the resource should be attached to
	 * @param resourceValue
	 *            - Data for the resource that is initially stored
	 * @return The resource value from the persisted entity
	 * @throws TaskException
	 *             - Thrown if the task was not found
	 */
	public DatasyncResourceValue attachResourceToTask(long taskId, DatasyncResourceValue resourceValue)
			throws TaskException {
		DatasyncTask task = findTaskById(taskId);
		if (task != null) {
			List<DatasyncResource> resources = task.getResources();
			// A task whose only resource has no content yet gets that resource filled in place
			// rather than a second one. In every other case a new resource is added.
			if (resources.size() == 1) {
				DatasyncResource resource = resources.get(0);
				if (!resource.isContentPresent()) {
					// Update metadata on stored resource
					resource.setResourceValue(resourceValue, task.getIdentifier(), taskId);
				} else {
					// Attach new resource
					DatasyncResource newResource = new DatasyncResource();
					resourceDAO.createEntity(newResource);
					newResource.setResourceValue(resourceValue, task.getIdentifier(), taskId);
					resources.add(newResource);
					resource = newResource;
				}
				return resource.getResourceValue();
			} else {
				// Attach new resource
				DatasyncResource newResource = new DatasyncResource();
				resourceDAO.createEntity(newResource);
				newResource.setResourceValue(resourceValue, task.getIdentifier(), taskId);
				resources.add(newResource);
				return newResource.getResourceValue();
			}
		} else
			throw new TaskException("No task found with ID: " + taskId);
	}

	/**
	 * Downloads the {@link DatasyncResourceValue} for the given resource ID.
	 * This method also checks whether the resource is allowed to download or
	 * not.
	 * </p>
	 * <p>
	 * If a resource is downloaded the processTaskCounters method has to call.
	 * </p>
	 * 
	 * @param taskId
	 *            - The task ID which the resource belongs to
	 * @param resourceId
	 *            - The ID of the resource to fetch
	 * @return The {@link DatasyncResourceValue} for the given resource ID.
	 */
	public DatasyncResourceValue downloadResource(long taskId, long resourceId) throws TaskException {
		DatasyncTask datasyncTask = findTaskById(taskId);

		if (datasyncTask != null && checkTaskConditions(datasyncTask)) {
			DatasyncResource resource = findResourceById(resourceId);
			if (resource != null && checkResourceConditions(resource)) {
				// Any task that passes the checks moves to RUNNING on a resource download. The
				// start time is set only on the first download.
				datasyncTask.setStatus(DataSyncTaskStatus.RUNNING.ID);
				processTaskCounters(datasyncTask);
				DatasyncResourceValue datasyncResourceValue = resource.getResourceValue();

				if (datasyncTask.getStartedTime() == 0) {
					datasyncTask.setStartedTime(System.currentTimeMillis());
				}

				return datasyncResourceValue;
			} else {
				throw new ResourceException("No resource found with id " + resourceId);
			}
		} else {
			throw new TaskException("No task found with id " + taskId);
		}
	}

	/**
	 * Updates a datasync task using the given value object.
	 * 
	 * @param taskValue
	 *            Value object containing updated informations
	 * @throws Exception
	 *             Will be thrown if the given task ID is invalid or does not
	 *             exists.
	 */
	public void updateTask(DatasyncTaskValue taskValue) throws Exception {
		if (taskValue == null) {
			throw new IllegalArgumentException("DatasyncTaskValue cannot be null!");
		}

		DatasyncTask task = findTaskById(taskValue.getTaskId());

		if (task == null) {
			throw new IllegalArgumentException(
					"Cannot update task with ID '" + taskValue.getTaskId() + "'! Given task ID not found!");
		}

		// update resources
		List<DatasyncResourceValue> resourceValues = taskValue.getResources();
		// The resource list is rebuilt from the value alone. Resources left out of the value are
		// no longer linked to the task.
		List<DatasyncResource> resources = new ArrayList<DatasyncResource>();

		// A null resource list in the value ends here with a NullPointerException.
		for (DatasyncResourceValue resourceValue : resourceValues) {
			createOrUpdate(resourceValue, resources, taskValue, task);
		}

		// Task fields come from the value, but the stored status is kept.
		task.setTaskValue(taskValue, task.getStatus());
		task.setResources(resources);

		storeTask(task, true);
	}

	/**
	 * Checks the preconditions and upload the resource content for the current
	 * resource ID.
	 * </p>
	 * <p>
	 * If a resource is uploaded the processTaskCounters method has to call.
	 * </p>
	 * 
	 * @param taskId
	 *            - The task ID which the resource belongs to
	 * @param resourceId
	 *            - The ID where the content belongs to
	 * @param data
	 *            - The content to upload
	 */
	public void uploadResource(long taskId, long resourceId, byte[] data) throws TaskException {
		DatasyncTask datasyncTask = findTaskById(taskId);
		if (datasyncTask != null) {
			// checkTaskConditions throws instead of returning false, so a task that is not valid
			// ends here with a TaskException.
			if (checkTaskConditions(datasyncTask)) {
				DatasyncResource datasyncResource = findResourceById(resourceId);
				if (datasyncResource != null && checkResourceConditions(datasyncResource)) {
					// Content is stored first, and then the attempt is counted.
					datasyncResource.setResource(data);
					processTaskCounters(datasyncTask);
				} else {
					throw new ResourceException("No resouece found with id " + resourceId);
				}
			}
		} else
			throw new TaskException("No task found with id " + taskId);
	}

	/**
	 * Fetches the task instructions inside the {@link DatasyncTaskValue}.
	 * 
	 * @param taskId
	 * @return
	 * @throws TaskException
	 */
	public DatasyncTaskValue downloadTaskInstructions(long taskId) throws TaskException {
		DatasyncTask datasyncTask = findTaskById(taskId);
		if (datasyncTask != null && checkTaskConditions(datasyncTask)) {

			// Only the first fetch of a task still in INITIAL with no start time sets the start
			// time and moves it to RUNNING. Every fetch, first or not, counts as an attempt.
			if (datasyncTask.getStartedTime() == 0 && datasyncTask.getStatus() == DataSyncTaskStatus.INITIAL.ID) {
				datasyncTask.setStartedTime(System.currentTimeMillis());
				if (changeStateCheck(datasyncTask.getStatus(), DataSyncTaskStatus.RUNNING.ID)) {
					datasyncTask.setStatus(DataSyncTaskStatus.RUNNING.ID);
				}

				processTaskCounters(datasyncTask);
			} else {
				processTaskCounters(datasyncTask);
			}

			return datasyncTask.getTaskValue();
		} else {
			throw new TaskException("No task found with ID " + taskId);
		}
	}

	/**
	 * Cancels a task.
	 * 
	 * @param createTime
	 *            - The time for updating the task.
	 * @param taskId
	 *            - The ID of the task which should cancled.
	 * @param remark
	 *            - A message
	 * @param errorMsg
	 *            - An error message
	 */
	public DatasyncTask cancelTask(long createTime, long taskId, String remark, String errorMsg) throws TaskException {
		DatasyncTask datasyncTask = findTaskById(taskId);
		// Only a task without a finish time can be cancelled; otherwise null is returned and
		// nothing is written. Remark, error and finish time are written even when the state cannot
		// move to ABORTED.
		if (datasyncTask != null && datasyncTask.getFinishedTime() == 0) {
			if (changeStateCheck(datasyncTask.getStatus(), DataSyncTaskStatus.ABORTED.ID)) {
				datasyncTask.setStatus(DataSyncTaskStatus.ABORTED.ID);
			}
			datasyncTask.setRemark(remark);
			datasyncTask.setErrorMessage(errorMsg);
			datasyncTask.setFinishedTime(createTime);

			taskDAO.updateEntity(datasyncTask);

			return datasyncTask;
		}
		return null;
	}

	/**
	 * Cancels a task using the current time as finish time.
	 * 
	 * @param taskId
	 *            - The ID of the task which should be cancelled.
	 * @param remark
	 *            - A message
	 * @param errorMsg
	 *            - An error message
	 * @throws TaskException
	 */
	public DatasyncTask cancelTask(long taskId, String remark, String errorMsg) throws TaskException {
		// The finish time is the current time in milliseconds.
		return cancelTask(System.currentTimeMillis(), taskId, remark, errorMsg);
	}

	/**
	 * Finish a task.
	 * 
	 * @param createTime
	 *            - The time for updating the task.
	 * @param taskId
	 *            - The task identifier of the task which was finished.
	 * @param message
	 *            - A status message.
	 */
	public DatasyncTask finishTask(long createTime, long taskId, String message) throws TaskException {
		DatasyncTask datasyncTask = findTaskById(taskId);
		if (datasyncTask != null) {
			// Finish time, FINISHED status and remark are written whatever state the task was in.
			if (changeStateCheck(datasyncTask.getStatus(), DataSyncTaskStatus.FINISHED.ID)) {
				datasyncTask.setStatus(DataSyncTaskStatus.FINISHED.ID);
			}
			datasyncTask.setFinishedTime(createTime);
			datasyncTask.setStatus(DataSyncTaskStatus.FINISHED.ID);
			datasyncTask.setRemark(message);

			taskDAO.updateEntity(datasyncTask);

			return datasyncTask;
		}
		return null;
	}

	/**
	 * Finish a task.
	 * 
	 * @param taskId
	 *            - The task identifier of the task which was finished.
	 * @param message
	 *            - A status message.
	 * @throws TaskException
	 *             - Thrown if the task was not found
	 */
	public void finishTask(long taskId, String message) throws TaskException {
		// The finish time is the current time. The finished task is not returned.
		finishTask(System.currentTimeMillis(), taskId, message);
	}

	/**
	 * Deletes a task from the database.
	 * 
	 * @param task
	 *            - The task to delete.
	 */
	public void deleteTask(DatasyncTask task) {
		taskDAO.removeEntity(task);
	}

	/**
	 * Find all open tasks for announce or client pick up.
	 * 
	 * @param serialNumber
	 *            - The client serial number.
	 * @param announcementInterval
	 *            - The announcement interval.
	 * @return A list of {@link DatasyncTask} objects.
	 */
	public List<DatasyncTask> findTasksByClientSNForEventResponse(String serialNumber, int announcementInterval) {
		// Same as findTasksForEventResponse, but looked up by client serial number.
		List<DatasyncTask> tasks = taskDAO.findOpenTasksByClientSerialNumber(serialNumber, System.currentTimeMillis());
		return checkAnnounceTimer(tasks, announcementInterval);
	}

	/**
	 * Find all open tasks.
	 * 
	 * @return List of open tasks within the datasync module.
	 */
	public List<DatasyncTask> findAllOpenTasks() {
		return taskDAO.findAllOpenTasks(System.currentTimeMillis());
	}

	public List<DatasyncResource> getAllResources() {
		return resourceDAO.findAllResources();
	}

	public List<DatasyncResource> getAllResourcesByType(String resourceType) {
		return resourceDAO.findAllResources();
	}

	public List<Object[]> getAllResourceInformationPeriod(long startTime, long endTime) {
		return resourceDAO.findResourceInfosPeriod(startTime, endTime);
	}

	/**
	 * Unlike findResourceById, this returns null when nothing matches instead of throwing.
	 */
	public DatasyncResource getResourceWithMetaById(long resourceId) {
		List<DatasyncResource> resources = resourceDAO.findResourceById(resourceId);
		if (resources.size() > 0) {
			return resources.get(0);
		}

		return null;
	}

	public List<DatasyncResource> findAllResourcesByMetaValue(String value) {
		return resourceDAO.findAllResourcesByMetaValue(value);
	}

	public DatasyncResourceMetainfo getResourceMetaInfo(long resourceId, String metaKey) {
		return datasyncResourceMetainfoDAO.findByPrimaryKey(new DatasyncResourceMetainfo.PK(resourceId, metaKey));
	}

	public DatasyncTaskMetainfo getTaskMetaInfo(long taskId, String metaKey) {
		return taskMetainfoDAO.findByPrimaryKey(new DatasyncTaskMetainfo.PK(taskId, metaKey));
	}

	/**
	 * Creates the entry for this task ID and key, or overwrites the value of the one already
	 * stored.
	 */
	public void setTaskMetaInfo(long taskId, String metaKey, String metaValue) {
		DatasyncTaskMetainfo metaInfo = taskMetainfoDAO.findByPrimaryKey(new DatasyncTaskMetainfo.PK(taskId, metaKey));
		if (metaInfo == null) {
			metaInfo = new DatasyncTaskMetainfo();
			metaInfo.setPk(new DatasyncTaskMetainfo.PK(taskId, metaKey));
			metaInfo.setValue(metaValue);

			taskMetainfoDAO.createEntity(metaInfo);
		} else {
			metaInfo.setValue(metaValue);
			taskMetainfoDAO.updateEntity(metaInfo);
		}
	}

	/**
	 * Aborted and finished tasks can no longer be downloaded or uploaded. A validTill of 0 means
	 * the task never expires.
	 */
	private boolean checkTaskConditions(DatasyncTask datasyncTask) throws TaskException {
		// Check status
		if (datasyncTask.getStatus() == DataSyncTaskStatus.ABORTED.ID
				|| datasyncTask.getStatus() == DataSyncTaskStatus.FINISHED.ID) {
			throw new TaskException("Task has no valid state to execute: " + datasyncTask.getStatus());
		}

		// Check valid till
		if (datasyncTask.getValidTill() > 0 && datasyncTask.getValidTill() < System.currentTimeMillis()) {
			throw new TaskException("Task is not valid anymore: " + new Date(datasyncTask.getValidTill()));
		}
		// Check valid from
		if (datasyncTask.getValidFrom() > System.currentTimeMillis()) {
			throw new TaskException("Task is not yet valid: " + new Date(datasyncTask.getValidFrom()));
		}

		return true;
	}

	/**
	 * A resource's validTill of 0 means it never expires.
	 */
	private boolean checkResourceConditions(DatasyncResource datasyncResource) {
		// Check valid till
		if (datasyncResource.getValidTill() > 0 && datasyncResource.getValidTill() < System.currentTimeMillis()) {
			throw new ResourceException("Resource is not valid anymore: " + new Date(datasyncResource.getValidTill()));
		}

		// Check valid from
		if (datasyncResource.getValidFrom() > System.currentTimeMillis()) {
			throw new ResourceException("Resource is not yet valid: " + new Date(datasyncResource.getValidFrom()));
		}

		return true;
	}

	/**
	 * Check task status and raise warning
	 * 
	 * @param task
	 */
	private void checkWarnConditions(DatasyncTask task) {
		// A maxRetry of 0 means no limit, so no warning is ever logged.
		if (task.getMaxRetry() != 0 && task.getCurrentRetry() >= task.getMaxRetry()) {
			log.warn("Max retry count exceeded for task: " + task);
		}
	}

	/**
	 * This method should called if a resource was uploaded or downloaded for
	 * setting the fetch time and increasing the current retry times.
	 * 
	 */
	private void processTaskCounters(DatasyncTask datasyncTask) {
		// Every upload or download counts one more attempt and records its time. With maxRetry 3,
		// the third call brings currentRetry to 3 and logs a warning. The warning only logs and
		// never stops the transfer.
		datasyncTask.setCurrentRetry(datasyncTask.getCurrentRetry() + 1);
		datasyncTask.setLastRetryTime(System.currentTimeMillis());
		checkWarnConditions(datasyncTask);
	}

	/**
	 * The status is accepted only if it is one of DataSyncTaskStatus.getPossibleStates().
	 */
	private boolean checkAssignedState(int status) {
		boolean isPossibleState = false;
		int[] availableStates = DataSyncTaskStatus.getPossibleStates();
		for (int i = 0; i < availableStates.length; i++) {
			if (status == availableStates[i])
				isPossibleState = true;
		}

		return isPossibleState;
	}

	/**
	 * Allowed moves are: INITIAL to PENDING, RUNNING or ABORTED; PENDING to RUNNING or ABORTED;
	 * RUNNING to RETRY, FINISHED or ABORTED; RETRY to RUNNING or ABORTED. FINISHED and ABORTED are
	 * final, and a state may not move to itself.
	 */
	private boolean changeStateCheck(int currentState, int newState) {
		switch (DataSyncTaskStatus.get(currentState)) {
		case INITIAL:
			if (newState == DataSyncTaskStatus.PENDING.ID || newState == DataSyncTaskStatus.RUNNING.ID
					|| newState == DataSyncTaskStatus.ABORTED.ID)
				return true;
			break;
		case PENDING:
			if (newState == DataSyncTaskStatus.RUNNING.ID || newState == DataSyncTaskStatus.ABORTED.ID)
				return true;
			break;
		case RUNNING:
			if (newState == DataSyncTaskStatus.RETRY.ID || newState == DataSyncTaskStatus.FINISHED.ID
					|| newState == DataSyncTaskStatus.ABORTED.ID)
				return true;
			break;
		case RETRY:
			if (newState == DataSyncTaskStatus.RUNNING.ID || newState == DataSyncTaskStatus.ABORTED.ID)
				return true;
			break;
		case FINISHED:
			return false;
		case ABORTED:
			return false;
		default:
			return false;
		}

		return false;
	}

	/**
	 * With update the merged instance is returned, so callers should go on with the return value,
	 * not the argument.
	 */
	public DatasyncResource storeResource(DatasyncResource resource, boolean update) {
		if (update)
			return resourceDAO.updateEntity(resource);
		else {
			resourceDAO.createEntity(resource);
			return resource;
		}
	}

	public void removeResource(DatasyncResource resource) {
		// JPA remove needs a managed instance, so a detached resource is merged first.
		resource = entityManager.merge(resource);
		resourceDAO.removeEntity(resource);
	}

	public List<DatasyncResource> getResources() {
		return resourceDAO.findAllResources();
	}

	/**
	 * As with storeResource, callers should use the returned instance after an update.
	 */
	public DatasyncTask storeTask(DatasyncTask task, boolean update) {
		if (update) {
			return taskDAO.updateEntity(task);
		} else {
			taskDAO.createEntity(task);
			return task;
		}
	}

	public void removeTask(DatasyncTask task) {
		// Merged first for the same reason, so a detached task can be removed.
		task = entityManager.merge(task);
		taskDAO.removeEntity(task);
	}

	public List<DatasyncTask> findAllTasksPeriodWithMeta(long from, long till) {
		return taskDAO.findAllTasksPeriodWithMeta(from, till);
	}

	public List<DatasyncTask> findAllOpenTasksWithResources(long from, long till) {
		return taskDAO.findAllOpenTasksWithResources(from, till);
	}

	public List<DatasyncResource> getResourcesForTask(long taskId) {
		return resourceDAO.findResourcesByTaskId(taskId);
	}

	/**
	 * 
	 * @param clientId
	 * @param identifier
	 * @param startTime
	 * @param respectValidFromTillField A flag whether the validFrom and validTill
	 * 		fields should be ignored for the search (false = ignores validFrom and validTill in any case, true = searches with respect of validFrom and validTill) 
	 * @return
	 */
	public List<DatasyncTask> findAllOpenTasksByClientIdAndIdentifier(long clientId, String identifier, long startTime, boolean respectValidFromTillField) {
		// The flag only picks which query to run. True limits the result to tasks inside their
		// validFrom and validTill window.
		if( respectValidFromTillField ) {
			return taskDAO.findAllOpenTasksByClientIdAndIdentifierAndValidTime(clientId, identifier, startTime);
		} else {
			return taskDAO.findAllOpenTasksByClientIdAndIdentifier(clientId, identifier, startTime);
		}
	}

	/**
	 * 
	 * @param clientSerialNumber
	 * @param identifier
	 * @param startTime
	 * @param respectValidFromTillField A flag whether the validFrom and validTill
	 * 		fields should be ignored for the search (false = ignores validFrom and validTill in any case, true = searches with respect of validFrom and validTill) 
	 * @return
	 */
	public List<DatasyncTask> findAllOpenTasksByClientSerialNumberAndIdentifier(String clientSerialNumber, String identifier, long startTime, boolean respectValidFromTillField) {
		// Same choice as above, keyed by client serial number.
		if( respectValidFromTillField ) {
			return taskDAO.findAllOpenTasksByClientSerialNumberAndIdentifierAndValidTime(clientSerialNumber, identifier, startTime);
		} else {
			return taskDAO.findAllOpenTasksByClientSerialNumberAndIdentifier(clientSerialNumber, identifier, startTime);
		}
	}

	/**
	 * Method encapsulating the logic to decide whether the resourceValue has to be updated or persisted (created).
	 * The method manages the data itself, no data handling (management) needed from outside the method 
	 * 
	 * @param resourceValue
	 * @param resources
	 * @param taskValue
	 * @param task
	 */
	protected void createOrUpdate(DatasyncResourceValue resourceValue, List<DatasyncResource> resources,
			DatasyncTaskValue taskValue, DatasyncTask task) {
		long resourceId = resourceValue.getResourceId();

		// A resource ID of 0 marks a value that has never been stored.
		if (resourceId != 0) {
			DatasyncResource existingResource = resourceDAO.findByPrimaryKey(resourceId);
			if (existingResource != null) {
				// existing entity
				resources.add(existingResource);
			} else {
				// non-existing entity, persist entity as new one!
				resourceValue.setResourceId(0);
				DatasyncResource resource = new DatasyncResource();
				resourceDAO.createEntity(resource);
				// ID of new entity in DB is set within "resource" variable!

				resource.setResourceValue(resourceValue, taskValue.getIdentifier(), task.getTaskId());

				resources.add(resource);
			}
		} else {
			// New entity!
			if (log.isDebugEnabled())
				log.debug("Persist new datasync resource: " + resourceValue);
			DatasyncResource resource = new DatasyncResource();

			// First persist and then update it on the persisted instance!!!
			resourceDAO.createEntity(resource);

			// ID of new entity in DB is set within "resource" variable!
			resource.setResourceValue(resourceValue, taskValue.getIdentifier(), task.getTaskId());

			resources.add(resource);
		}
	}

}
