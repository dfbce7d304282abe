package de.seldelia.datasync.exception;

/**
 * Raised when a task is unknown or may not be changed or executed as asked.
 */
public class TaskException extends Exception {
	private static final long serialVersionUID = 1L;

	public TaskException(String message) {
		super(message);
	}
}
