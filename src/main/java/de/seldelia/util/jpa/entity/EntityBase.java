package de.seldelia.util.jpa.entity;

import java.io.Serializable;

/**
 * Base class of all entities.
 */
public abstract class EntityBase implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * @return a readable name of the entity
	 */
	public abstract String getName();

	/**
	 * @return the primary key of the entity
	 */
	public abstract Object getPrimaryKey();
}
