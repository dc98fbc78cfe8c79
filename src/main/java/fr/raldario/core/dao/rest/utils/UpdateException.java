/*
 * Unchecked exception that Asynchronous tags as UPDATE and answers with a store-link dialog.
 */
package fr.raldario.core.dao.rest.utils;

public class UpdateException extends RuntimeException {

	public UpdateException() {
		super();
	}

	public UpdateException(String message) {
		super(message);
	}

	public UpdateException(String message, Throwable cause) {
		super(message, cause);
	}

	public UpdateException(Throwable cause) {
		super(cause);
	}
}
