package de.seldelia.datasync.task.dao;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.util.jpa.dao.BaseDAO;
import de.seldelia.util.jpa.dao.Finder;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Data access object for {@link DatasyncResource} 
 */
public abstract class DatasyncResourceDAO extends BaseDAO<DatasyncResource> {
	
	/**
	 * This class is abstract and its finders have no body, so it cannot be created with new.
	 * Callers get an instance from this factory, which is given the class object instead.
	 */
	public static DatasyncResourceDAO newInstance(EntityManager entityManager) {
		// DatasyncResource has to match the BaseDAO type parameter. Each abstract finder below
		// carries a @Finder name equal to its own method name.
		return newInstance(DatasyncResourceDAO.class, DatasyncResource.class, entityManager);
	}
	
    /**
     * Find all resources
     *
     * @return list of resources
     */
    @Finder("findAllResources")
    public abstract List<DatasyncResource> findAllResources();
    
    /**
     * Find all resources with given metadata value
     * 
     * @param metaValue metadata value
     * @return list of resources
     */
    @Finder("findAllResourcesByMetaValue")
    public abstract List<DatasyncResource> findAllResourcesByMetaValue(String metaValue);
	
	/**
	 * Searches resource infos within the given period
	 * 
	 * @param from from date
	 * @param to to date
	 * @return list of object arrays with the resource infos
	 */
	@Finder("findResourceInfosPeriod")
	public abstract List<Object[]> findResourceInfosPeriod(long from, long to);
	
	/**
	 * Searches for resources with given id
	 * 
	 * @param id id
	 * @return list of {@link DatasyncResource} with matching id
	 */
	@Finder("findResourceById")
	public abstract List<DatasyncResource> findResourceById(long id);
	
	/**
	 * Searches for all resources of the task with given id
	 * 
	 * @param id task id
	 * @return list of {@link DatasyncResource}
	 */
	@Finder("findResourcesByTaskId")
	public abstract List<DatasyncResource> findResourcesByTaskId(long id);
	
}
