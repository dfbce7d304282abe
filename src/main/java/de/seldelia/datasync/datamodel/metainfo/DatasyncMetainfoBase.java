package de.seldelia.datasync.datamodel.metainfo;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.util.jpa.entity.EntityBase;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Base of the meta info entities: holds the value stored under a key.
 */
@MappedSuperclass
public abstract class DatasyncMetainfoBase extends EntityBase {
	/** Generated UID */
	private static final long serialVersionUID = 5310476432986187711L;

	/** Meta info value */
	@Column(name = "MVALUE")
	protected String value = null;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return key and value of this meta info
	 */
	public abstract DatasyncMetainfoValue getMetainfoValue();
}
