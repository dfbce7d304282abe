package de.seldelia.datasync.ejb;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.datasync.datamodel.metainfo.DatasyncResourceMetainfo;
import de.seldelia.datasync.datamodel.metainfo.DatasyncTaskMetainfo;
import de.seldelia.datasync.exception.ResourceException;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.datasync.task.DatasyncTaskManager;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.ejb.annotations.tags.Business;
import de.seldelia.ejb.annotations.tags.JndiLocalBinding;
import de.seldelia.ejb.annotations.tags.JndiRemoteBinding;
import de.seldelia.util.constants.internalStates.datasync.DataSyncTaskStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.PostConstruct;
import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.annotation.ejb.PoolClass;
import org.jboss.ejb3.StrictMaxPool;

/**
 * Facade EJB implementation class for task management facades.
 */
@Stateless(name = "TaskManagementFacade")
@Remote(TaskManagementFacadeRemote.class)
@Local(TaskManagementFacadeLocal.class)
@JndiLocalBinding(localJndiBinding = "datasync/TaskManagementFacade")
@JndiRemoteBinding(remoteJndiBinding = "datasync/TaskManagementFacade")
@PoolClass(value = StrictMaxPool.class, maxSize = 100, timeout = 10000L)
public class TaskManagementFacadeBean implements TaskManagementFacadeRemote, TaskManagementFacadeLocal {

    /** Log definition */
    private static final Log log = LogFactory.getLog(TaskManagementFacadeBean.class);

    /** Entity manager */
    @PersistenceContext(unitName = "datasync")
    private EntityManager entityManager = null;

    /** Task manager instance handling all persistence related operations */
    private DatasyncTaskManager taskManager = null;

    /**
     * Initializes task handling class during EJB setup/init
     */
    @PostConstruct
    private void initImpl() {
        // The task manager is built here rather than in the field initializer. The container
        // injects the entity manager only after construction and before this callback, so earlier
        // it would still be null.
        this.taskManager = new DatasyncTaskManager(entityManager);
    }

    /**
     * Creates a new datasync task to be handled by the system.
     * 
     * @param newTask Initialized new task object to be processed
     * @return Returns status of the newly created task
     */
    @Business(viewType = "both")
    public DatasyncStatusValue createNewTask(DatasyncTaskValue newTask) {
        return taskManager.createNewTask(newTask);
    }

    /**
     * Re-save an existing task entry. The task needs to be found by its ID, so
     * ensure that the ID of the task object is set.
     * 
     * @param task Info object of task value to be processed
     * @throws Exception
     */
    @Business(viewType = "both")
    public void updateTask(DatasyncTaskValue task) throws Exception {
        taskManager.updateTask(task);
    }

    /**
     * Creates new datasync tasks to be handled by the system.
     * 
     * @param newTasks List of new tasks to be assigned to clients
     * @param uniqueResource Initialized new resource object in case all tasks
     *            refer to the same resource
     * @return Returns status values of the newly created tasks
     */
    @Business(viewType = "both")
    public List<DatasyncStatusValue> createBatchTask(List<DatasyncTaskValue> newTasks, DatasyncResourceValue uniqueResource)
            throws TaskException {
        return taskManager.createBatchTask(newTasks, uniqueResource);
    }

    /**
     * Attaches the given resource to the task with the given ID.
     * 
     * @param taskId ID of the task the resource should be attached to
     * @param resourceValue Initialized resource object
     * @return resource with new filled resource ID
     * @throws TaskException
     */
    @Business(viewType = "both")
    public DatasyncResourceValue attachResourceToTask(long taskId, DatasyncResourceValue resourceValue) throws TaskException {
        return taskManager.attachResourceToTask(taskId, resourceValue);
    }

    /**
     * Changes the status of a task.
     * 
     * @param taskId ID of the task to be changed
     * @param status New status of the task
     * @return Newly generated status value of task
     * @throws TaskException
     */
    @Business(viewType = "both")
    public DatasyncStatusValue changeTaskStatus(long taskId, int status) throws TaskException {
        return taskManager.changeTaskStatus(taskId, status);
    }

    /**
     * Query for the current status of an existing task.
     * 
     * @param taskId ID of the task to query information for
     * @return Status information of task, null if the task is not found
     */
    @Business(viewType = "both")
    public DatasyncStatusValue getStatusInformationForTask(long taskId) {
        try {
            DatasyncTask task = taskManager.findTaskById(taskId);
            // A null task and a TaskException from the lookup both yield null. Callers cannot tell
            // the two cases apart.
            if (task == null) {
                return null;
            }

            return task.getTaskStatus();
        } catch (TaskException e) {
            log.info("No task: " + taskId);
            return null;
        }

    }

    /**
     * Get all assigned tasks information for the given client device. The client
     * is identified by device type and serial number in the form
     * "deviceType:serialNumber".
     * 
     * @param serialNumber Serial number of the device
     * @param deviceType Type of the device
     * @param announcementInterval Announcement interval
     * @return List of found status information
     */
    @Business(viewType = "both")
    public List<DatasyncStatusValue> getTasksByClientSNForEventResponse(String serialNumber, String deviceType, int announcementInterval) {
        // The lookup key puts the device type first, then the serial number. For example, type
        // "T1" and serial "123" give "T1:123". A null part becomes the text "null" through string
        // concatenation.
        List<DatasyncTask> tasks = taskManager.findTasksByClientSNForEventResponse(deviceType + ":" + serialNumber,
                announcementInterval);

        return getTaskStatusValueObjects(tasks);
    }

    /**
     * Retrieves the task with the given ID.
     * 
     * @param taskId The task's ID.
     * @return Returns the task found.
     * @throws Exception Runs into in case task with given ID is not found.
     */
    @Business(viewType = "both")
    public DatasyncTaskValue getTaskById(long taskId) throws Exception {
        // If findTaskById returns null, this dereference throws NullPointerException.
        return taskManager.findTaskById(taskId).getTaskValue();
    }

    /**
     * Retrieves current retry state value of task with given ID.
     * 
     * @param taskId The task's ID.
     * @return Returns retry state value.
     * @throws Exception Runs into in case task with given ID is not found.
     */
    @Business(viewType = "both")
    public int getTaskRetryById(long taskId) throws Exception {
        // If findTaskById returns null, this dereference throws NullPointerException.
        return taskManager.findTaskById(taskId).getCurrentRetry();
    }

    /**
     * Increases the retry state value for task with given ID and stores the task.
     * 
     * @param taskId The task's ID.
     * @throws Exception Runs into in case task with given ID is not found.
     */
    @Business(viewType = "both")
    public void increaseTaskRetryById(long taskId) throws Exception {
        DatasyncTask task = taskManager.findTaskById(taskId);

        // The count is raised in memory and written with update set to true, so an existing row is
        // updated.
        task.setCurrentRetry(task.getCurrentRetry() + 1);

        // This is a plain Java call on this instance, not through the container proxy. It
        // therefore runs inside the current call's transaction and bypasses container
        // interceptors. The same holds for the self-calls in
        // findAllOpenTasksByClientIdAndIdentifier and cancelTaskSilently.
        storeTask(task, true);
    }

    /**
     * Get a stored task meta info with given task ID and meta key value. In
     * case no meta info is found, null is returned.
     * 
     * @param taskId The task's ID.
     * @param metaKey Meta key to query
     * @return Returns found meta info value, null in case nothing could be found
     */
    @Business(viewType = "both")
    public String getTaskMetaInfo(long taskId, String metaKey) {
        DatasyncTaskMetainfo metaInfo = taskManager.getTaskMetaInfo(taskId, metaKey);

        // A missing meta entry and an entry whose value is null both yield null.
        if (metaInfo == null) {
            return null;
        }
        return metaInfo.getValue();
    }

    /**
     * Sets the meta info value of a task for the given meta key.
     * 
     * @param taskId The task's ID.
     * @param metaKey Key to be used for the meta info entry
     * @param metaValue New value for the meta info object
     */
    @Business(viewType = "both")
    public void setTaskMetaInfo(long taskId, String metaKey, String metaValue) {
        taskManager.setTaskMetaInfo(taskId, metaKey, metaValue);
    }

    /**
     * Get a stored resource meta info value with given resource ID and key. In
     * case no meta info is found, null is returned.
     * 
     * @param resourceId The resource ID.
     * @param metaKey Meta key to query
     * @return Returns found meta info value, null in case nothing could be found
     */
    @Business(viewType = "both")
    public String getResourceMetaInfo(long resourceId, String metaKey) {
        DatasyncResourceMetainfo metaInfo = taskManager.getResourceMetaInfo(resourceId, metaKey);

        // A missing meta entry and an entry whose value is null both yield null.
        if (metaInfo == null) {
            return null;
        }
        return metaInfo.getValue();
    }

    /**
     * Search for task status entries for the given client used for event
     * responses.
     * 
     * @param client Client to search tasks for
     * @param announcementInterval Announcement interval
     * @return List of found status information
     */
    @Business(viewType = "both")
    public List<DatasyncStatusValue> findTasksStatusForEventResponse(long client, int announcementInterval) {
        List<DatasyncTask> tasks = taskManager.findTasksForEventResponse(client, announcementInterval);

        // Unlike getTaskStatusValueObjects, this line needs a non-null list. It also formats every
        // task even when debug logging is off.
        log.debug(tasks.toString());

        return getTaskStatusValueObjects(tasks);
    }

    /**
     * Remove a task from the datasync server.
     * 
     * @param taskId ID of the task to be deleted
     * @return Status value of the removed task
     * @throws TaskException Runs in case task does not exist.
     */
    @Business(viewType = "both")
    public DatasyncStatusValue removeTask(long taskId) throws TaskException {

        DatasyncTask datasyncTask = taskManager.findTaskById(taskId);
        if (datasyncTask != null) {
            // The status is read before deletion so it can still be returned once the entity is
            // gone.
            DatasyncStatusValue datasyncStatusValue = datasyncTask.getTaskStatus();
            taskManager.deleteTask(datasyncTask);

            return datasyncStatusValue;
        }
        // This is reached only when findTaskById returns null rather than throwing.
        throw new TaskException("Unkown task: " + taskId);
    }

    /**
     * Get all currently pending tasks from the datasync server.
     * 
     * @return
     */
    @Business(viewType = "both")
    public List<DatasyncStatusValue> findAllOpenTasksInformation() {
        List<DatasyncTask> tasks = taskManager.findAllOpenTasks();

        return getTaskStatusValueObjects(tasks);

    }

    /**
     * Find all open tasks depending on the given string identifier and client
     * serial number.
     * 
     * @param clientId Client ID to search all pending tasks for
     * @param identification Optional identification string used by the
     *            implementing system.
     * @param respectValidFromTillField Whether the validity period is respected
     * @return
     */
    @Business(viewType = "both")
    public List<DatasyncTask> findAllOpenTasksByClientSerialNumberAndIdentifier(String clientId, String identification,
            boolean respectValidFromTillField) {

        // The current time is taken once per call. It is the reference point for the validity
        // window when respectValidFromTillField is true.
        return taskManager.findAllOpenTasksByClientSerialNumberAndIdentifier(clientId, identification, System.currentTimeMillis(),
                respectValidFromTillField);
    }

    /**
     * Same as the three-argument variant with respectValidFromTillField = false.
     * 
     * @param unitId
     * @param identification
     * @return
     */
    @Business(viewType = "both")
    public List<DatasyncTask> findAllOpenTasksByClientIdAndIdentifier(long unitId, String identification) {

        // Passing false means the validity period is not checked.
        return findAllOpenTasksByClientIdAndIdentifier(unitId, identification, false);
    }

    /**
     * Peek for all open tasks depending on the given identifier and client's
     * unit ID.
     * 
     * @param unitId Main unit ID to search tasks for
     * @param identification Optional identification string used by the
     *            implementing system.
     * @param respectValidFromTillField Whether the validity period is respected
     * @return
     */
    @Business(viewType = "both")
    public List<DatasyncTask> findAllOpenTasksByClientIdAndIdentifier(long unitId, String identification,
            boolean respectValidFromTillField) {

        // The current time is taken once per call. It is the reference point for the validity
        // window when respectValidFromTillField is true.
        return taskManager.findAllOpenTasksByClientIdAndIdentifier(unitId, identification, System.currentTimeMillis(),
                respectValidFromTillField);
    }

    /**
     * Peek for the next pending task: the first open task for the first given
     * unit ID, or for the client ID if no unit IDs are given.
     * 
     * @param clientId
     * @param unitIds
     * @param identification
     * @param respectValidFromTillField
     * @return The first found task, null if none is found
     */
    @Business(viewType = "both")
    public DatasyncTask findNextOrPendingTask(String clientId, List<Long> unitIds, String identification,
            boolean respectValidFromTillField) {
        List<DatasyncTask> tasks;
        DatasyncTask task = null;

        // Only the first unit ID is searched and further IDs are ignored. A null or empty list
        // falls back to the client ID lookup.
        if (unitIds != null && !unitIds.isEmpty()) {
            tasks = findAllOpenTasksByClientIdAndIdentifier(unitIds.get(0), identification, respectValidFromTillField);
        } else {
            tasks = findAllOpenTasksByClientSerialNumberAndIdentifier(clientId, identification, respectValidFromTillField);
        }

        // The "next" task is whichever one the task manager lists first. An empty result yields
        // null.
        if (!tasks.isEmpty()) {
            task = tasks.get(0);
        }

        return task;
    }

    /**
     * Cancels a task, returning null instead of throwing on failure.
     * 
     * @param taskId ID of the task to cancel
     * @return
     */
    @Business(viewType = "both")
    public DatasyncStatusValue cancelTaskSilently(long taskId, String remark) {
        try {
            // Only TaskException is swallowed. A null return can mean either that exception or a
            // task that was not found.
            return this.cancelTask(taskId, remark);
        } catch (TaskException ex) { // do nothing
            return null;
        }
    }

    /**
     * Cancels a task with the given ID.
     * 
     * @param taskId ID of the task to mark as "cancelled"
     * @return Status value of the task, null if the task is not found
     * @throws TaskException
     */
    @Business(viewType = "both")
    public DatasyncStatusValue cancelTask(long taskId, String remark) throws TaskException {
        // Here, a null result means the task does not exist. This is reported as a null status,
        // not as TaskException.
        DatasyncTask datasyncTask = taskManager.cancelTask(taskId, remark, null);
        if (datasyncTask == null) {
            if (log.isWarnEnabled()) {
                log.warn("cancelTask() task not found. taskId:" + taskId);
            }

            return null;
        }

        return datasyncTask.getTaskStatus();
    }

    /**
     * Marks task with given ID (found in the passed update report) as
     * finished. An update report starting with "error" is expected to have the
     * structure "error;taskId;someDescription"; such a task is cancelled with
     * the given description as error message.
     * 
     * @param createTime Create time passed to the task manager
     * @param updateReport Update report containing task ID
     * @return Status value information of task, null if the task is not found
     * @throws TaskException
     */
    @Business(viewType = "both")
    public DatasyncStatusValue finishTask(long createTime, String updateReport) throws TaskException {
        String errorMessage = null;
        boolean succesful;
        long taskId;

        // An update report that starts with "error" is parsed as "error;taskId;description". For
        // example, "error;42;disk full" cancels task 42 with the message "disk full". The prefix
        // test is case-sensitive and matches any report that begins with those five letters.
        if (updateReport.startsWith("error")) {
            succesful = false;
            StringTokenizer tokenizer = new StringTokenizer(updateReport, ";");
            // This skips the leading "error" token. StringTokenizer merges adjacent delimiters, so
            // "error;;42" still yields task 42.
            tokenizer.nextToken();
            try {
                taskId = Long.parseLong(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens()) {
                    // Only the third token becomes the message, so a description containing ';' is
                    // cut at that ';'. For example, "error;42;a;b" gives "a". Without a third
                    // token, the message stays null.
                    errorMessage = tokenizer.nextToken();
                }
            } catch (Exception ex) {
                // A missing ID token (NoSuchElementException) and a non-numeric ID
                // (NumberFormatException) both end up here. They reach the caller as EJBException,
                // not as the declared TaskException.
                log.error("runs during parse update report into", ex);
                throw new EJBException(ex);
            }
        } else {
            // For other reports, the ID is the text before the first ';', or the whole report if
            // there is no ';'. For example, "42;ok" and "42" both give 42. Whitespace such as "
            // 42" fails to parse.
            int index = updateReport.indexOf(";");
            try {
                if (index < 0) {
                    taskId = Long.parseLong(updateReport);
                } else {
                    taskId = Long.parseLong(updateReport.substring(0, index));
                }
                succesful = true;
            } catch (NumberFormatException ex) {
                log.error("runs during parse update report into", ex);
                throw new EJBException(ex);
            }
        }

        DatasyncTask datasyncTask;
        if (succesful) {
            // errorMessage is always null on this path, because only the "error" branch sets it.
            datasyncTask = taskManager.finishTask(createTime, taskId, errorMessage);
        } else {
            // On failure the task is cancelled rather than finished, and the parsed description is
            // passed on as the error message.
            datasyncTask = taskManager.cancelTask(createTime, taskId, null, errorMessage);
        }

        // A null result from either branch means no task with the parsed ID exists. The caller
        // gets null instead of an exception.
        if (datasyncTask == null) {
            if (log.isWarnEnabled()) {
                log.warn("cancelTask() task not found. taskId:" + taskId);
            }

            return null;
        }

        return datasyncTask.getTaskStatus();
    }

    /**
     * Retrieves resource description for resource with given ID.
     * 
     * @param resourceId Resource ID to search for
     * @return Found resource information object
     * @throws ResourceException Runs into if resource with given ID could not
     *             be found.
     */
    @Business(viewType = "both")
    public DatasyncResourceValue findResourceValue(long resourceId) {
        DatasyncResource resource = taskManager.findResourceById(resourceId);

        if (resource != null) {
            return resource.getResourceValue();
        }
        // The method declares no throws clause, so ResourceException must be unchecked. Callers
        // get it at runtime even though the signature does not announce it.
        throw new ResourceException("No resource found with ID: " + resourceId);
    }

    /**
     * Retrieve resource class with all meta information by ID.
     * 
     * @param resourceId Resource ID to search for
     * @return Found resource including all meta information
     */
    @Business(viewType = "both")
    public DatasyncResource getResourceWithMetaById(long resourceId) {
        return taskManager.getResourceWithMetaById(resourceId);
    }

    /**
     * Retrieves all currently held resource metadata.
     * 
     * @return Found list of all found resource information entries
     */
    @Business(viewType = "both")
    public List<DatasyncResourceValue> getAllResourceInformation() {

        List<DatasyncResource> resources = taskManager.getAllResources();
        List<DatasyncResourceValue> resourceInfos = new ArrayList<DatasyncResourceValue>();

        // A null or empty result gives an empty, mutable list, never null.
        if (resources != null && resources.size() > 0) {
            for (DatasyncResource resource : resources) {
                DatasyncResourceValue resourceValue = resource.getResourceInfo();
                resourceInfos.add(resourceValue);
            }
        }
        return resourceInfos;
    }

    /**
     * Retrieves all currently held resource metadata in a specific time period.
     * 
     * @param startTime
     * @param endTime
     * @return found resources in given periode
     */
    @Business(viewType = "both")
    public List<DatasyncResource> getAllResourceInformationPeriod(long startTime, long endTime) {

        List<DatasyncResource> dataSyncResources = new ArrayList<DatasyncResource>();
        List<Object[]> resources = taskManager.getAllResourceInformationPeriod(startTime, endTime);

        // Each row: id, identifier, name, validFrom, validTill, checksum, contentPresent
        for (Object[] o : resources) {
            // These objects are created with new and are never handed to the entity manager.
            // Changes to them are not persisted.
            DatasyncResource r = new DatasyncResource();

            // The index order must match the select list of the task manager's query. A column of
            // a different type surfaces as ClassCastException at the matching cast.
            r.setResourceId((Long) o[0]);
            r.setIdentifier((String) o[1]);
            r.setResourceName((String) o[2]);
            r.setValidFrom((Long) o[3]);
            r.setValidTill((Long) o[4]);
            r.setChecksum((String) o[5]);
            r.setContentPresent((Boolean) o[6]);

            dataSyncResources.add(r);
        }

        return dataSyncResources;
    }

    /**
     * Retrieves all tasks in a specific time period.
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    @Business(viewType = "both")
    public List<DatasyncTask> getAllTasksInformationPeriod(long startTime, long endTime) {
        return taskManager.getAllTasksInformationPeriod(startTime, endTime);
    }

    /**
     * Retrieves all currently pending tasks' descriptions.
     * 
     * @return Constructed list of all tasks found.
     */
    @Business(viewType = "both")
    public List<DatasyncTaskValue> getAllOpenTaskDescriptions() {
        List<DatasyncTask> tasks = taskManager.findAllOpenTasks();
        // A null or empty result gives an immutable empty list. A non-empty result gives a mutable
        // ArrayList, so callers must not rely on adding to the returned list.
        if (tasks != null && ! tasks.isEmpty()) {
            ArrayList<DatasyncTaskValue> values = new ArrayList<DatasyncTaskValue>(tasks.size());
            for (DatasyncTask task : tasks) {
                values.add(task.getTaskValue());
            }
            return values;
        }
        return Collections.emptyList();
    }

    /**
     * Search for resources which have assigned meta information with the given
     * value.
     * 
     * @param value Value to search all resources for
     * @return All resources that have this value assigned.
     */
    @Business(viewType = "both")
    public List<DatasyncResourceValue> findAllResourcesByMetaValue(String value) {

        List<DatasyncResource> resources = taskManager.findAllResourcesByMetaValue(value);
        List<DatasyncResourceValue> resourceInfos = new ArrayList<DatasyncResourceValue>();

        // A null or empty result gives an empty, mutable list, never null.
        if (resources != null && resources.size() > 0) {
            for (DatasyncResource resource : resources) {
                DatasyncResourceValue resourceValue = resource.getResourceInfo();
                resourceInfos.add(resourceValue);
            }
        }
        return resourceInfos;
    }

    /**
     * Universal method for constructing a list of task status objects to be
     * returned to the client for whichever query is made. This method only
     * extracts the assigned status values.
     * 
     * @param tasks List of tasks to be converted
     * @return
     */
    protected List<DatasyncStatusValue> getTaskStatusValueObjects(List<DatasyncTask> tasks) {
        List<DatasyncStatusValue> statusValues = new ArrayList<DatasyncStatusValue>();

        // A null or empty input gives an empty list. Otherwise each task contributes its status,
        // in the input order.
        if (tasks != null && tasks.size() > 0) {

            log.trace("Tasks found: " + tasks.size());
            for (DatasyncTask task : tasks) {
                // The log text is built on every iteration, even when debug logging is off.
                log.debug(task.getTaskStatus().toString() + task.getClientId());
                statusValues.add(task.getTaskStatus());
            }
        }
        return statusValues;
    }

    /**
     * Force a tasks reannouncement by reseting the last announcement time,
     * the status and the finished time.
     * 
     * @param taskId ID of the task to update
     */
    @Business(viewType = "both")
    public void forceTaskReannouncement(long taskId) {
        try {
            // No storeTask call follows. The three changes reach the database only if the returned
            // task is managed by the entity manager. A TaskException reaches the caller as
            // EJBException.
            DatasyncTask task = taskManager.findTaskById(taskId);
            task.setLastAnnounceTime(0L);
            // Resetting status, last announce time and finished time together returns the task to
            // its initial state. Resetting only one of them would leave a mix of old and new
            // state.
            task.setStatus(DataSyncTaskStatus.INITIAL.ID);
            task.setFinishedTime(0L);
        } catch (TaskException e) {
            log.error("Runs into: ", e);
            throw new EJBException(e);
        }
    }

    /**
     * Force a tasks state.
     * 
     * @param taskId ID of the task to update
     * @param state New state of the task
     */
    @Business(viewType = "both")
    public void setTaskState(long taskId, int state) {
        try {
            // The state is written as given, without a range check. As above, it is persisted only
            // if the task is managed.
            DatasyncTask task = taskManager.findTaskById(taskId);
            task.setStatus(state);
        } catch (TaskException e) {
            log.error("Runs into: ", e);
            throw new EJBException(e);
        }
    }

    /**
     * Stores an incoming resource into the database.
     * 
     * @param resource Resource the reource to store
     * @param update Flag whether an existing resource is updated
     * @return Persisted resource
     */
    @Business(viewType = "both")
    public DatasyncResource storeResource(DatasyncResource resource, boolean update) {
        return taskManager.storeResource(resource, update);
    }

    /**
     * Removes a resource out of the data sync database.
     * 
     * @param resource
     */
    @Business(viewType = "both")
    public void removeResource(DatasyncResource resource) {
        taskManager.removeResource(resource);
    }

    /**
     * Returns all resources for processing.
     * 
     * @return
     */
    @Business(viewType = "both")
    public List<DatasyncResource> getResources() {
        return taskManager.getResources();
    }

    /**
     * Stores an incoming task into the database.
     * 
     * @param task Task object to be persisted
     * @param update Flag whether an existing task is updated
     * @return Persisted task object
     */
    @Business(viewType = "both")
    public DatasyncTask storeTask(DatasyncTask task, boolean update) {
        return taskManager.storeTask(task, update);
    }

    /**
     * Removes a task.
     * 
     * @param task Task to be removed
     */
    @Business(viewType = "both")
    public void removeTask(DatasyncTask task) {
        taskManager.removeTask(task);
    }

    /**
     * Finds all tasks within the given time period, resolved with their own
     * meta info objects.
     * 
     * @param from Timestamp of period start (in milliseconds since 1.1.1970)
     * @param till Timestamp of period end (in milliseconds since 1.1.1970)
     * @return List of found task objects
     */
    @Business(viewType = "both")
    public List<DatasyncTask> findAllTasksPeriodWithMeta(long from, long till) {
        return taskManager.findAllTasksPeriodWithMeta(from, till);
    }

    /**
     * Method findAllOpenTasksWithResources
     * 
     * @param from
     * @param till
     * @return List<Task>
     */
    @Business(viewType = "both")
    public List<DatasyncTask> findAllOpenTasksWithResources(long from, long till) {
        return taskManager.findAllOpenTasksWithResources(from, till);
    }

    /**
     * Method getResourcesForTask
     * 
     * @param taskId
     * @return List<Resource>
     */
    @Business(viewType = "both")
    public List<DatasyncResource> getResourcesForTask(long taskId) {
        return taskManager.getResourcesForTask(taskId);
    }

}
