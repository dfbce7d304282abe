package de.seldelia.util.constants.internalStates.datasync;

/**
 * States of a datasync task, stored by their ID.
 */
public enum DataSyncTaskStatus {
	INITIAL(0), PENDING(1), RUNNING(2), RETRY(3), FINISHED(4), ABORTED(5);

	/** ID stored in the task */
	public final int ID;

	private DataSyncTaskStatus(int id) {
		this.ID = id;
	}

	/**
	 * @return the state with the given ID, null if there is none
	 */
	public static DataSyncTaskStatus get(int id) {
		for (DataSyncTaskStatus state : values()) {
			if (state.ID == id) {
				return state;
			}
		}
		return null;
	}

	/**
	 * @return the IDs of all states
	 */
	public static int[] getPossibleStates() {
		DataSyncTaskStatus[] states = values();
		int[] ids = new int[states.length];
		for (int i = 0; i < states.length; i++) {
			ids[i] = states[i].ID;
		}
		return ids;
	}
}
