/*
 * Gives access to stored DatasyncResourceMetainfo entities through the inherited BaseDAO; its only
 * member is a static factory, so callers get an instance from newInstance with an EntityManager.
 */
package de.seldelia.datasync.task.dao;

import de.seldelia.datasync.datamodel.metainfo.DatasyncResourceMetainfo;
import de.seldelia.util.jpa.dao.BaseDAO;

import javax.persistence.EntityManager;

/**
 * Data access object for {@link DatasyncResourceMetainfo} 
 */
public class DatasyncResourceMetainfoDAO extends BaseDAO<DatasyncResourceMetainfo> {
	
	public static DatasyncResourceMetainfoDAO newInstance(EntityManager entityManager) {
		return newInstance(DatasyncResourceMetainfoDAO.class, DatasyncResourceMetainfo.class, entityManager);
	}
	
}
