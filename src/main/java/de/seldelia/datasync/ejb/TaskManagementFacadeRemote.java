package de.seldelia.datasync.ejb;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;

import java.util.List;

import javax.ejb.Remote;

/**
 * Task manager facade interface for clients connecting via
 * a remote interface.
 */
@Remote
public interface TaskManagementFacadeRemote {

    /** JNDI name of the interface */
    public static final String JNDI_NAME = "datasync/TaskManagementFacade/remote";

    /**
     * Creates a new datasync task to be handled by the system. 
     * @param newTask Initialized new task object to be processed
     * @return Returns status of the newly created task
     */
    public DatasyncStatusValue createNewTask(DatasyncTaskValue newTask);
    
    /**
     * Re-save an existing task entry. The task needs to be found
     * by its ID, so ensure that the ID of the task object is set.
     * 
     * @param task Info object of task value to be processed
     * @throws Exception
     */
    public void updateTask(DatasyncTaskValue task) throws Exception;

    /**
     * Creates new datasync tasks to be handled by the system.
     * @param newTasks List of new tasks to be assigned to clients
     * @param uniqueResource Initialized new resource object in case all tasks
     *              refer to the same resource
     * @return Returns status values of the newly created tasks
     */
    public List<DatasyncStatusValue> createBatchTask(List<DatasyncTaskValue> newTasks, DatasyncResourceValue uniqueResource) throws TaskException;
    
    /**
     * Attaches the given resource to the task with the given ID.
     * @param taskId ID of the task the resource should be attached to
     * @param resourceValue Initialized resource object
     * @return resource with new filled resource ID
     * @throws TaskException
     */
    public DatasyncResourceValue attachResourceToTask(long taskId, DatasyncResourceValue resourceValue) throws TaskException;

    /**
     * Changes the status of a task.
     * @param taskId ID of the task to be changed
     * @param status New status of the task
     * @return Newly generated status value of task
     * @throws TaskException
     */
    public DatasyncStatusValue changeTaskStatus(long taskId, int status) throws TaskException;
    
    /**
     * Query for the current status of an existing task.
     * @param taskId ID of the task to query information for
     * @return Status information of task
     */
    public DatasyncStatusValue getStatusInformationForTask(long taskId);

    /**
     * Get all assigned tasks information for the given client device,
     * identified by device type and serial number.
     *  
     * @param serialNumber Serial number of the device
     * @param deviceType Type of the device
     * @param announcementInterval Announcement interval
     * @return List of found status information
     */
    public List<DatasyncStatusValue> getTasksByClientSNForEventResponse(String serialNumber, String deviceType, int announcementInterval);
    
    /**
     * Retrieves the task with the given ID.
     * 
     * @param taskId The task's ID.
     *            
     * @return Returns the task found.
     * 
     * @throws Exception Runs into in case task with given ID is not found.
     */
    public DatasyncTaskValue getTaskById(long taskId) throws Exception;

    /**
     * Retrieves current retry state value of task with given ID.
     * 
     * @param taskId The task's ID.
     *            
     * @return Returns retry state value.
     * 
     * @throws Exception Runs into in case task with given ID is not found.
     */
    public int getTaskRetryById(long taskId) throws Exception;

    /**
     * Increases the retry state value for task with given ID.
     * 
     * @param taskId The task's ID.
     * 
     * @throws Exception Runs into in case task with given ID is not found.
     */
    public void increaseTaskRetryById(long taskId) throws Exception;

    /**
     * Get a stored task meta info with given task ID and meta key value. In case
     * no meta info is found, null is returned.
     *  
     * @param taskId The task's ID.
     * @param metaKey Meta key to query
     * @return Returns found meta info value, null in case nothing could be found
     */
    public String getTaskMetaInfo(long taskId, String metaKey);
    
    /**
     * Sets the meta info value of a task for the given meta key.
     *   
     * @param taskId The task's ID.
     * @param metaKey Key to be used for the meta info entry
     * @param metaValue New value for the meta info object
     */
    public void setTaskMetaInfo(long taskId, String metaKey, String metaValue);
    
    /**
     * Get a stored resource meta info value with given resource ID and key.
     * In case no meta info is found, null is returned.
     * @param resourceId The resource ID.
     * @param metaKey Meta key to query
     * @return Returns found meta info value, null in case nothing could be found
     */
    public String getResourceMetaInfo(long resourceId, String metaKey);

    /**
     * Search for task status entries for the given client used for event
     * responses.
     * 
     * @param client Client to search tasks for
     * @param announcementInterval Announcement interval
     * @return List of found status information
     */
    public List<DatasyncStatusValue> findTasksStatusForEventResponse(long client, int announcementInterval);
    
    /**
     * Remove a task from the datasync server.
     * @param taskId ID of the task to be deleted
     * @return
     * @throws TaskException Runs in case task does not exist.
     */
    public DatasyncStatusValue removeTask(long taskId) throws TaskException;
    
    /**
     * Get all currently pending tasks from the datasync server.
     * @return
     */
    public List<DatasyncStatusValue> findAllOpenTasksInformation();
    
    /**
     * Find all open tasks depending on the given string identifier and client serial number.
     * 
     * @param clientId Client ID to search all pending tasks for
     * @param identification Optional identification string used by the implementing system.
     * @param respectValidFromTillField Whether the validity period is respected
     * @return
     */
    public List<DatasyncTask> findAllOpenTasksByClientSerialNumberAndIdentifier(String clientId, String identification, boolean respectValidFromTillField);
    
    /**
     * Same as the three-argument variant with respectValidFromTillField = false.
     * 
     * @param unitId
     * @param identification
     * @return
     */
    public List<DatasyncTask> findAllOpenTasksByClientIdAndIdentifier(long unitId, String identification);
    
    /**
     * Peek for all open tasks depending on the given identifier and client's unit ID.
     * 
     * @param unitId
     * @param identification
     * @param respectValidFromTillField
     * @return
     */
    public List<DatasyncTask> findAllOpenTasksByClientIdAndIdentifier(long unitId, String identification, boolean respectValidFromTillField);
    
    /**
     * Peek for the next pending task for the first given unit ID, or for the
     * client ID if no unit IDs are given.
     * 
     * @param clientId
     * @param unitIds
     * @param identification
     * @param respectValidFromTillField
     * @return
     */
    public DatasyncTask findNextOrPendingTask(String clientId, List<Long> unitIds, String identification, boolean respectValidFromTillField);
    
    /**
     * Cancels a task, returning null instead of throwing on failure.
     * @param taskId ID of the task to cancel
     * @return
     */
    public DatasyncStatusValue cancelTaskSilently(long taskId, String remark);

    /**
     * Cancels a task with the given ID.
     * @param taskId ID of the task to mark as "cancelled"
     * @return
     * @throws TaskException
     */    
    public DatasyncStatusValue cancelTask(long taskId, String remark) throws TaskException;
    
    /**
     * Finishes the task with the ID found in the passed update report, or
     * cancels it with the given error message if the report starts with "error".
     *  
     * @param createTime Create time passed to the task manager
     * @param updateReport Update report containing task ID
     * @return
     * @throws TaskException
     */    
    public DatasyncStatusValue finishTask(long createTime, String updateReport) throws TaskException;

    /**
     * Retrieves resource description for resource with given ID.
     * 
     * @param resourceId Resource ID to search for
     * @return Found resource information object
     * @throws ResourceException Runs into if resource with given ID could not
     *                      be found.
     */
    public DatasyncResourceValue findResourceValue(long resourceId);
    
    /**
     * Retrieve resource class with all meta information by ID.
     * @param resourceId Resource ID to search for
     * @return Found resource including all meta information
     */
    public DatasyncResource getResourceWithMetaById(long resourceId);

    /**
     * Retrieves all currently held resource metadata. 
     * @return Found list of all found resource information entries
     */
    public List<DatasyncResourceValue> getAllResourceInformation();
    
    /**
     * Retrieves all currently held resource metadata in a specific time period.
     * @return found resources in given periode
     */
    public List<DatasyncResource> getAllResourceInformationPeriod(long startTime, long endTime);
    
    /**
     * @param startTime
     * @param endTime
     * @return
     */
    public List<DatasyncTask> getAllTasksInformationPeriod(long startTime, long endTime);
    
    /**
     * Retrieves all currently pending tasks' descriptions.
     * @return Constructed list of all tasks found.
     */
    public List<DatasyncTaskValue> getAllOpenTaskDescriptions();
    
    /**
     * Search for resources which have assigned meta information with the 
     * given value.
     *  
     * @param value Value to search all resources for
     * @return All resources that have this value assigned.
     */
    public List<DatasyncResourceValue> findAllResourcesByMetaValue(String value);

    /**
     * Force a tasks reannouncement by reseting the last announcement time.
     * 
     * @param taskId ID of the task to update
     */
    public void forceTaskReannouncement(long taskId);
    
    /**
     * Force a tasks state.
     * 
     * @param taskId ID of the task to update
     * @param state New state of the task
     */
    public void setTaskState(long taskId, int state);

    /**
     * Stores an incoming resource into the database.
     * @param resource Resource the reource to store
     * @param update Flag whether an existing resource is updated
     * @return Persisted resource
     */
    public DatasyncResource storeResource(DatasyncResource resource, boolean update);

    /**
     * Removes a resource out of the data sync database.
     * 
     * @param resource
     */
    public void removeResource(DatasyncResource resource);

    /**
     * Returns all resources for processing.
     * @return
     */
    public List<DatasyncResource> getResources();

    /**
     * Stores an incoming task into the database. 
     * @param task Task object to be persisted
     * @param update Flag whether an existing task is updated
     * @return Persisted task object
     */
    public DatasyncTask storeTask(DatasyncTask task, boolean update);
    
    /**
     * Removes a task.
     * @param task Task to be removed
     */
    public void removeTask(DatasyncTask task);

    /**
     * Finds tasks within the given time period, resolved with own meta info objects.
     * @param from Timestamp of period start (in milliseconds since 1.1.1970)
     * @param till Timestamp of period end (in milliseconds since 1.1.1970)
     * @return List of found task objects
     */
    public List<DatasyncTask> findAllTasksPeriodWithMeta(long from, long till);
    
    /**
     * Method findAllOpenTasksWithResources
     * @param from
     * @param till
     * @return List<Task>
     */
    public List<DatasyncTask> findAllOpenTasksWithResources(long from, long till);
    
    /**
     * Method getResourcesForTask
     * @param taskId
     * @return List<Resource>
     */
    public List<DatasyncResource> getResourcesForTask(long taskId);

}
