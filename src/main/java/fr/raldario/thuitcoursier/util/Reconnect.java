/*
 * Carries a reconnection result from the worker thread to onPostExecute; Java picks the
 * constructor from the argument's static type, and that choice sets the state.
 */
package fr.raldario.thuitcoursier.util;

import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;

/**
 * Outcome of a reconnection attempt; the state follows the constructor used.
 */
class Reconnect {
    ReconnectState mState;
    Exception mException;

    public Reconnect(){
        mState = ReconnectState.SUCCESS;
    }

    public Reconnect(LoginException exception){
        mState = ReconnectState.LOGIN_FAIL;
        mException = exception;
    }

    public Reconnect(DaoException exception){
        mState = ReconnectState.ERROR;
        mException = exception;
    }

    /**
     * Used only when the argument's static type is neither LoginException nor DaoException, such
     * as the HTTP and network failures.
     */
    public Reconnect(Exception exception){
        mState = ReconnectState.RESOURCE_ACCESS_ERROR;
        mException = exception;
    }
}
