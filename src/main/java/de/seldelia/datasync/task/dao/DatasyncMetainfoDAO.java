/*
 * Gives access to stored DatasyncTaskMetainfo entities through the inherited BaseDAO and declares
 * no queries of its own.
 */
package de.seldelia.datasync.task.dao;

import de.seldelia.datasync.datamodel.metainfo.DatasyncTaskMetainfo;
import de.seldelia.util.jpa.dao.BaseDAO;

import javax.persistence.EntityManager;

/**
 * Data access object for {@link DatasyncTaskMetainfo} 
 */
public class DatasyncMetainfoDAO extends BaseDAO<DatasyncTaskMetainfo> {
	
	public static DatasyncMetainfoDAO newInstance(EntityManager entityManager) {
		// Hands the inherited generic factory this DAO type, its entity type and the caller's
		// entity manager.
		return newInstance(DatasyncMetainfoDAO.class, DatasyncTaskMetainfo.class, entityManager);
	}
	
}
