package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.Date;

/**
 * Dates of the server's last update, one per fully expanded request URL.
 */
public class SynchronizeDaoImpl extends AbstractDao<Synchronize> {

	public SynchronizeDaoImpl(Context context) {
		super(context);
	}

	/**
	 * Never null: for a URL never synchronized, a new unsaved record without date is returned.
	 */
	public Synchronize find(Environment environment, String url) throws DaoException {
		final Synchronize synchronize = findByUrl(environment, url);
		return synchronize != null ? synchronize : new Synchronize(url);
	}

	/**
	 * Stores the date of the server's last update for the record's URL.
	 */
	public void synchronize(Environment environment, Synchronize synchronize, Date date) throws DaoException {
		try {
			if (synchronize.getId() == 0) {
				// Another request may have stored this URL since the record was read.
				final Synchronize stored = findByUrl(environment, synchronize.getUrl());
				if (stored != null) {
					synchronize.setId(stored.getId());
				}
			}
			synchronize.setDate(date);
			getDao(environment, Synchronize.class).createOrUpdate(synchronize);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	private Synchronize findByUrl(Environment environment, String url) throws DaoException {
		try {
			final Dao<Synchronize, Integer> dao = getDao(environment, Synchronize.class);
			return dao.queryBuilder().where().eq("url", new SelectArg(url)).queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
}
