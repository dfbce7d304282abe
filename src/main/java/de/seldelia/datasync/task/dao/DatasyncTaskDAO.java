package de.seldelia.datasync.task.dao;

import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.util.jpa.dao.BaseDAO;
import de.seldelia.util.jpa.dao.Finder;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Data access object for {@link DatasyncTask} 
 */
public abstract class DatasyncTaskDAO extends BaseDAO<DatasyncTask> {
	
	/**
	 * Entry point for all task queries. The class and every finder below are abstract, so an
	 * instance comes from the BaseDAO factory given this class object, never from a constructor
	 * written here.
	 */
	public static DatasyncTaskDAO newInstance(EntityManager entityManager) {
		// DatasyncTask has to match the BaseDAO type parameter. Every @Finder name below repeats
		// its method name exactly. A new finder should follow the same pattern so that the name
		// and the method stay identical. The open-task finders share one argument order: the
		// client key (id or serial number) first, then the identifier, with validTime always last.
		// The period finders take from before to. Two finders differ only in whether the client is
		// given by long id or by String serial number. Both variants need to change together when
		// a query filter changes.
		return newInstance(DatasyncTaskDAO.class, DatasyncTask.class, entityManager);
	}
	
	/**
	 * find all open datasync tasks with given identifier
	 * 
	 * @param identifier document identifier number 
	 * @param validTime time, when the {@link DatasyncTask} should be marked as OK 
	 * @return list of all open {@link DatasyncTask} with given identifier and valid time as datum
	 */
	@Finder("findOpenTasksByIdentifier")
	public abstract List<DatasyncTask> findOpenTasksByIdentifier(String identifier, long validTime);
	
	/**
	 * find all open {@link DatasyncTask} belonging to given {@link de.seldelia.datasync.datamodel.DatasyncClient}, with valid time as datum
	 * 
	 * @param clientId {@link de.seldelia.datasync.datamodel.DatasyncClient} id
	 * @param validTime time, when the {@link DatasyncTask} should be marked as OK
	 * @return list of all open {@link DatasyncTask} of client with given id and valid time as datum
	 */
	@Finder("findOpenTasksByClient")
	public abstract List<DatasyncTask> findOpenTasksByClient(long clientId, long validTime);
	
	/**
	 * find all open {@link DatasyncTask} belonging to {@link de.seldelia.datasync.datamodel.DatasyncClient} with given serial number, and
	 * valid time as datum
	 * 
	 * @param serialNumber {@link de.seldelia.datasync.datamodel.DatasyncClient} serial number
	 * @param validTime time, when the {@link DatasyncTask} should be marked as OK
	 * @return list of all open {@link DatasyncTask} of client with given serial number and valid time as datum
	 */
	@Finder("findOpenTasksByClientSerialNumber")
	public abstract List<DatasyncTask> findOpenTasksByClientSerialNumber(String serialNumber, long validTime);
	
	/**
	 * find all open {@link DatasyncTask} with valid time as datum
	 * 
	 * @param validTime time, when the {@link DatasyncTask} should be marked as OK
	 * @return list of all open {@link DatasyncTask} and valid time as datum
	 */
	@Finder("findAllOpenTasks")
	public abstract List<DatasyncTask> findAllOpenTasks(long validTime);
	
	/**
	 * find all tasks (also closed ones) between the given timestamps
	 * 
	 * @param from from date
	 * @param to to date
	 * @return list of {@link DatasyncTask} which were created between from and to date
	 */
	@Finder("findAllTasksPeriod")
	public abstract List<DatasyncTask> findAllTasksPeriod(long from, long to);
	
	/**
	 * find all tasks with metadata (also closed ones) between the given timestamps
	 * 
	 * @param from from date
	 * @param to to date
	 * @return list of {@link DatasyncTask} which were created between from and to date
	 */
	@Finder("findAllTasksPeriodWithMeta")
	public abstract List<DatasyncTask> findAllTasksPeriodWithMeta(long from, long to);	
	
	/**
	 * find all open tasks created in specified period
	 * 
	 * @param from from date
	 * @param to to date
	 * @return list of {@link DatasyncTask} which are open and created between from and to date
	 */
	@Finder("findAllOpenTasksWithResources")
	public abstract List<DatasyncTask> findAllOpenTasksWithResources(long from, long to);
	
	/**
	 * Find all open tasks of {@link de.seldelia.datasync.datamodel.DatasyncClient} with given id and given identifier.
	 * 
	 * @param clientId {@link de.seldelia.datasync.datamodel.DatasyncClient} id
	 * @param identifier document identifier number 
	 * @param validTime time, when the {@link DatasyncTask} should be marked as OK
	 * @return list of all open {@link DatasyncTask} of client with given id, with given identifier and valid time
	 */
	@Finder("findAllOpenTasksByClientIdAndIdentifier")
	public abstract List<DatasyncTask> findAllOpenTasksByClientIdAndIdentifier(long clientId, String identifier, long validTime);
	
	/**
	 * Find all open tasks of {@link de.seldelia.datasync.datamodel.DatasyncClient} with given serial number and given identifier.
	 * 
	 * @param serialNumber {@link de.seldelia.datasync.datamodel.DatasyncClient} serial number
	 * @param identifier document identifier number 
	 * @param validTime time, when the {@link DatasyncTask} should be marked as OK
	 * @return list of all open {@link DatasyncTask} of client with given serial number, with given identifier and valid time
	 */
	@Finder("findAllOpenTasksByClientSerialNumberAndIdentifier")
	public abstract List<DatasyncTask> findAllOpenTasksByClientSerialNumberAndIdentifier(String serialNumber, String identifier, long validTime);
	
	/**
	 * Find all open tasks of {@link de.seldelia.datasync.datamodel.DatasyncClient} with given id and given identifier, 
	 * and older valid time then currently set. Used to update valid time, without additional new metadata.
	 * 
	 * @param clientId {@link de.seldelia.datasync.datamodel.DatasyncClient} id
	 * @param identifier document identifier number 
	 * @param validTime time, when the {@link DatasyncTask} should be marked as OK
	 * @return list of all open {@link DatasyncTask} of client with given id, with given identifier and older valid time then given one
	 */
	@Finder("findAllOpenTasksByClientIdAndIdentifierAndValidTime")
	public abstract List<DatasyncTask> findAllOpenTasksByClientIdAndIdentifierAndValidTime(long clientId, String identifier, long validTime);
	
	/**
	 * Find all open tasks of {@link de.seldelia.datasync.datamodel.DatasyncClient} with given serial number and given identifier,
	 * and older valid time then currently set. Used to update valid time, without additional new metadata.
	 * 
	 * @param serialNumber {@link de.seldelia.datasync.datamodel.DatasyncClient} serial number
	 * @param identifier document identifier number
	 * @param validTime time, when the {@link DatasyncTask} should be marked as OK
	 * @return list of all open {@link DatasyncTask} of client with given serial number, with given identifier and older valid time then given one
	 */
	@Finder("findAllOpenTasksByClientSerialNumberAndIdentifierAndValidTime")
	public abstract List<DatasyncTask> findAllOpenTasksByClientSerialNumberAndIdentifierAndValidTime(String serialNumber, String identifier, long validTime);
}
