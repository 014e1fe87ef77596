/*
 * Checked exception for SCCS URL handling; the constructors pass message and cause straight to
 * Exception.
 */
package net.ralrolin.utils;

/**
 * Exception raised while handling SCCS urls.
 */
public class SCCSException extends Exception {

	public SCCSException() {
		super();
	}

	public SCCSException(String message) {
		super(message);
	}

	public SCCSException(String message, Throwable cause) {
		super(message, cause);
	}

	public SCCSException(Throwable cause) {
		super(cause);
	}
}
