/*
 * Unchecked exception that Asynchronous tags as RESET and answers with a message dialog.
 */
package fr.raldario.core.dao.rest.utils;

public class ResetException extends RuntimeException {

	public ResetException() {
		super();
	}

	public ResetException(String message) {
		super(message);
	}

	public ResetException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResetException(Throwable cause) {
		super(cause);
	}
}
