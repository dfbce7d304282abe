/*
 * Stores one key/value meta-information entry about a resource as a database row, identified by a
 * composite key of resource id and meta key held in the embedded PK. The constructor splits a
 * DatasyncMetainfoValue: its key goes into the PK and its value goes into the inherited value
 * field through setValue. getMetainfoValue reverses this by building a value object from the PK
 * key and the stored value. PK's equals and hashCode compare both columns, so two entities share
 * an identity only when both resource id and key match.
 */
package de.seldelia.datasync.datamodel.metainfo;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Database entity of the resources meta-information.
 */
@Entity
@Table(name = "dsyc_res_metainfo")
public class DatasyncResourceMetainfo extends DatasyncMetainfoBase {
	/** Generated UID */
	private static final long serialVersionUID = -8435372075818861840L;

	/** Primary key */
	@EmbeddedId
	private PK pk = new PK();
	
	/**
	 * Default constructor
	 */
	public DatasyncResourceMetainfo() {
		super();
	}

	/**
	 * Constructor
	 * @param metaInfo Meta info key and value
	 * @param resourceId ResourceId which the metadata is about
	 */
	public DatasyncResourceMetainfo(DatasyncMetainfoValue metaInfo, final long resourceId) {
		super();
		// metaInfo must not be null; a null key is copied into the PK unchanged.
		this.pk.setMetaKey(metaInfo.getKey());
		this.pk.setResourceId(resourceId);
		setValue(metaInfo.getValue());
	}
	
	public PK getPk() {
		return pk;
	}

	public void setPk(PK pk) {
		this.pk = pk;
	}

	/**
	 * The name is the meta key, so a default-constructed entity returns null here until a key is
	 * set.
	 */
	public String getName() {
		return pk.getMetaKey();
	}

	/**
	 * Returns the same PK instance as getPk, so changing it changes this entity's identity.
	 */
	public Object getPrimaryKey() {
		return pk;
	}

	@Override
	public String toString() {
		return "DatasyncResourceMetainfo [pk=" + pk + ", value=" + value + "]";
	}

	/**
	 * Primary key for {@link DatasyncResourceMetainfo}
	 */
	@Embeddable
	public static class PK implements Serializable {
		/** Generated serialVersionUID */
		private static final long serialVersionUID = -6763817986914883476L;
		
		/** Resource ID */
		@Column(name = "RESOURCE_ID")
		private long resourceId = 0;
		
		/** Meta info key */
		@Column(name = "MKEY")
		private String metaKey = null;
		
		/**
		 * Default constructor
		 */
		public PK() {
			//Empty
		}
	
		/**
		 * Constructor
		 */
		public PK(long resourceId, String key) {
			this.resourceId = resourceId;
			this.metaKey = key;
		}
		
		public long getResourceId() {
			return resourceId;
		}

		public void setResourceId(long resourceId) {
			this.resourceId = resourceId;
		}

		public String getMetaKey() {
			return metaKey;
		}

		public void setMetaKey(String metaKey) {
			this.metaKey = metaKey;
		}

		@Override
		public String toString() {
			return "PK [metaKey=" + metaKey + ", resourceId=" + resourceId + "]";
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((metaKey == null) ? 0 : metaKey.hashCode());
			// Folds the 64-bit id into 32 bits by XOR of its high and low halves; for example,
			// 4294967297 (2^32+1) XOR 1 is 2^32, and the int cast leaves 0.
			result = prime * result + (int) (resourceId ^ (resourceId >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Comparing exact classes means no subclass instance equals a PK, which keeps equals
			// symmetric.
			if (getClass() != obj.getClass()) {
				return false;
			}
			PK other = (PK) obj;
			// Two null keys count as equal, which matches hashCode mapping a null key to 0.
			if (metaKey == null) {
				if (other.metaKey != null) {
					return false;
				}
			}
			else if (!metaKey.equals(other.metaKey)) {
				return false;
			}
			if (resourceId != other.resourceId) {
				return false;
			}
			return true;
		}
		
	}

	@Override
	public DatasyncMetainfoValue getMetainfoValue() {
		// A new value object is built on each call, so changes to it do not reach this entity.
		DatasyncMetainfoValue datasyncMetainfoValue = new DatasyncMetainfoValue();
		datasyncMetainfoValue.setValue(getValue());
		datasyncMetainfoValue.setKey(pk.getMetaKey());
		return datasyncMetainfoValue;
	}
}
