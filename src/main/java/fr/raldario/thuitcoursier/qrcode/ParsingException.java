/*
 * Checked exception, so callers must catch or declare it. Each constructor forwards its arguments
 * unchanged to the matching Exception constructor.
 */
package fr.raldario.thuitcoursier.qrcode;

/**
 * Exception générique lors d'un parsage de qr-code
 */
public class ParsingException extends Exception {
    public ParsingException() {
    }

    public ParsingException(String detailMessage) {
        super(detailMessage);
    }

    public ParsingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ParsingException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Lets a thrower disable suppressed exceptions or skip filling in the stack trace.
     */
    public ParsingException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
