/*
 * Carries either a background task's value or its exception tagged with an ERROR_TYPE, so one
 * object can travel from the worker to the UI thread.
 */
package fr.raldario.core.dao.rest.utils;

/**
 * Classe de retour générique pour les {@link android.os.AsyncTask}
 *
 */
public class AsyncTaskResult<T> {

	public enum ERROR_TYPE {
		NO_ERROR, LOGIN, HOUR, UPDATE, RESET, OTHER, RESOURCE_ACCESS, DISABLE
	}

	private final T result;
	private final Exception error;
	private final ERROR_TYPE type;

	public T getResult() {
		return result;
	}

	public Exception getError() {
		return error;
	}

	public AsyncTaskResult(T result) {
		this.result = result;
		this.error = null;
		this.type = ERROR_TYPE.NO_ERROR;
	}

	/**
	 * isFail looks only at type, so passing NO_ERROR here gives a result that counts as a success
	 * with a null value.
	 */
	public AsyncTaskResult(Exception error, ERROR_TYPE type) {
		this.result = null;
		this.error = error;
		this.type = type;
	}

	public boolean isFail() {
		return type != ERROR_TYPE.NO_ERROR;
	}

	public ERROR_TYPE getType() {
		return type;
	}
}
