/*
 * Stores one key/value meta-information entry about a task as a database row, keyed by the pair of
 * task id and meta key in the embedded PK. The constructor puts the key of a DatasyncMetainfoValue
 * into the PK and passes its value to the inherited setValue. getMetainfoValue rebuilds a fresh
 * DatasyncMetainfoValue from the two parts. The PK's equals and hashCode use both columns, so two
 * rows are the same only when the task id and the key both match.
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
 * Database entity of the tasks meta-information.
 */
@Entity
@Table(name = "dsyc_task_metainfo")
public class DatasyncTaskMetainfo extends DatasyncMetainfoBase {
	/** Generated UID */
	private static final long serialVersionUID = 3945164724017271246L;

	/** Primary key */
	@EmbeddedId
	private PK pk = new PK();
	
	/**
	 * Default constructor
	 */
	public DatasyncTaskMetainfo() {
		super();
	}

	/**
	 * Constructor
	 * @param metaInfo Meta info key and value
	 * @param taskId TaskID which the metadata is about
	 */
	public DatasyncTaskMetainfo(final DatasyncMetainfoValue metaInfo, final long taskId) {
		super();
		// metaInfo must not be null; the key is taken as given, including null.
		this.pk.setMetaKey(metaInfo.getKey());
		this.pk.setTaskId(taskId);
		setValue(metaInfo.getValue());
	}
	
	public PK getPk() {
		return pk;
	}

	public void setPk(PK pk) {
		this.pk = pk;
	}

	public String getName() {
		return pk.getMetaKey();
	}

	/**
	 * Returns the live PK rather than a copy, so mutating it changes this entity's key.
	 */
	public Object getPrimaryKey() {
		return pk;
	}

	@Override
	public String toString() {
		return "DatasyncMetainfo [pk=" + pk + ", value=" + value + "]";
	}

	/**
	 * Primary key for {@link DatasyncTaskMetainfo}
	 */
	@Embeddable
	public static class PK implements Serializable {
		/** Generated serialVersionUID */
		private static final long serialVersionUID = -6763817986914883476L;
		
		/** Task ID */
		@Column(name = "TASK_ID")
		private long taskId = 0;
		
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
		public PK(long taskId, String key) {
			this.taskId = taskId;
			this.metaKey = key;
		}
		
		public long getTaskId() {
			return taskId;
		}

		public void setTaskId(long taskId) {
			this.taskId = taskId;
		}

		public String getMetaKey() {
			return metaKey;
		}

		public void setMetaKey(String metaKey) {
			this.metaKey = metaKey;
		}

		@Override
		public String toString() {
			return "PK [metaKey=" + metaKey + ", taskId=" + taskId + "]";
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((metaKey == null) ? 0 : metaKey.hashCode());
			// The XOR of the upper and lower 32 bits keeps both halves of the task id in the hash;
			// for example, taskId 5 gives 5 ^ 0 = 5.
			result = prime * result + (int) (taskId ^ (taskId >>> 32));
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
			// An exact class match is required, so a PK of a subclass or of the resource entity
			// never compares equal.
			if (getClass() != obj.getClass()) {
				return false;
			}
			PK other = (PK) obj;
			// A null key matches only another null key, in line with hashCode treating null as 0.
			if (metaKey == null) {
				if (other.metaKey != null) {
					return false;
				}
			}
			else if (!metaKey.equals(other.metaKey)) {
				return false;
			}
			// The key is compared first and the task id last; both must match for true.
			if (taskId != other.taskId) {
				return false;
			}
			return true;
		}
		
	}

	@Override
	public DatasyncMetainfoValue getMetainfoValue() {
		DatasyncMetainfoValue datasyncMetainfoValue = new DatasyncMetainfoValue();
		// The result is a new object filled from the stored value and the PK key on each call.
		datasyncMetainfoValue.setValue(getValue());
		datasyncMetainfoValue.setKey(pk.getMetaKey());
		return datasyncMetainfoValue;
	}
}
