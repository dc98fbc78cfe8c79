package fr.raldario.core.dao.utils;

/**
 * The device's clock is too far from the server's, unchecked.
 */
public class HourException extends RuntimeException {

    private static final long serialVersionUID = 5237465519861337602L;

    public HourException(String message) {
        super(message);
    }
}
