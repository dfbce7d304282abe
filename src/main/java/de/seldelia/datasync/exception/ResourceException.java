package de.seldelia.datasync.exception;

import javax.ejb.ApplicationException;

/**
 * Raised when a resource is unknown, not valid or has no data. Unchecked, and handed to the
 * caller of a bean as it is.
 */
@ApplicationException
public class ResourceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ResourceException(String message) {
		super(message);
	}
}
