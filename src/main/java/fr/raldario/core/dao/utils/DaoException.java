package fr.raldario.core.dao.utils;

/**
 * Failure of a DAO (database or network), unchecked.
 */
public class DaoException extends RuntimeException {

    private static final long serialVersionUID = -2304862297720437166L;

    public DaoException(Throwable cause) {
        super(cause);
    }
}
