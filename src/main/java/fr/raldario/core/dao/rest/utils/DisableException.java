/*
 * Unchecked exception that Asynchronous tags as DISABLE and answers, by default, with a message
 * dialog.
 */
package fr.raldario.core.dao.rest.utils;

public class DisableException extends RuntimeException {

    public DisableException() {
        super();
    }

    public DisableException(String message) {
        super(message);
    }

    public DisableException(String message, Throwable cause) {
        super(message, cause);
    }

    public DisableException(Throwable cause) {
        super(cause);
    }
}
