/*
 * Generic ORMLite data access for beans, opening a DAO through DatabaseHelper for the given
 * Environment on every call. When create and save fail with an SQLException, they fall back to
 * saveByServerPK, which finds the row by serverPK or uuid and then updates it in place or inserts
 * it. If a SQLiteConstraintException appears in the cause chain, the incoming bean and the stored
 * one are logged first, which needs the subclass to override findByServerPK(environment,
 * serverPK). update and delete instead rethrow failures as DaoException, and and/or combine Where
 * clauses.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * BEAN must extend AbstractBeans, which supplies the id, serverPK, uuid and sync accessors used
 * below.
 */
public abstract class AbstractDao<BEAN extends AbstractBeans> {

	public static final String TAG = "fr.raldario";

	/**
	 * Context passed to DatabaseHelper and Logger.
	 */
	protected final Context mContext;
	
	public AbstractDao(Context context) {
		mContext = context;


	}
	
	/**
	 * Retourne l'objet en bdd avec l'id en param
	 *
	 * @param environment
	 * @param id
	 * @return
	 * @throws DaoException
	 */
	protected final BEAN find(Environment environment, String id, Class<BEAN> clazz) throws DaoException {

		// id arrives as a string and is parsed to an int; a non-numeric id throws
		// NumberFormatException rather than DaoException.
		Dao<BEAN, Integer> dao = getDao(environment, clazz);
		try {
			return dao.queryForId(Integer.parseInt(id));
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
	
	/**
	 * Retourne le DAO
	 *
	 * @param environment
	 * @param clazz
	 * @return
	 * @throws DaoException
	 */
	protected final <T> Dao<T, Integer> getDao(Environment environment, Class<T> clazz)
			throws DaoException {
		try {
			// SQL errors from opening the DAO are wrapped in DaoException.
			return DatabaseHelper.getInstance(mContext, environment).getDao(clazz);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
	
	/**
	 * rafraichir les data d'un bean
	 *
	 * @param bean
	 * @return
	 */
	public final int refresh(final Environment environment, final BEAN bean) {
		try {
			// getClass gives a wildcard class type, hence the unchecked cast here and in the
			// methods below.
			final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(environment, bean.getClass());
			return dao.refresh(bean);
        } catch (SQLException | DaoException e) {
			// Any failure returns 0, the same count as a refresh that matched no row, so callers
			// cannot tell the two apart.
			return 0;
		}
	}
	
	/**
	 * Créer un bean
	 *
	 * @param environment
	 * @param bean
	 * @return
	 */
	public BEAN create(final Environment environment, final BEAN bean) {
		try {
			// On any SQLException this falls through to saveByServerPK, so create acts as an
			// upsert. Example: a bean whose serverPK is already stored hits a constraint
			// violation; saveByServerPK finds that row, copies its id into the bean and updates
			// it.
			Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(environment, bean.getClass());
			dao.create(bean);
			return bean;
		} catch (SQLException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Throwable cause = e;
			// Walks e, its cause, its cause's cause and so on until null; both exits end in
			// saveByServerPK, and the constraint branch only adds logging.
			do {
				if (cause instanceof SQLiteConstraintException) {
					FirebaseCrashlytics.getInstance().recordException(e);
					Logger.log(LogLevel.ERROR, mContext, environment, "######## serverId dupliqué ########");
					Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant du serveur :");
					Logger.log(LogLevel.ERROR, mContext, environment, bean.toString());
					Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant de la bdd :");
					// The two-argument findByServerPK throws UnsupportedOperationException unless
					// the subclass overrides it, and that exception would escape from here.
					BEAN stored = findByServerPK(environment, bean.getServerPK());
					Logger.log(LogLevel.ERROR, mContext, environment, String.valueOf(stored));
					return saveByServerPK(environment, bean);
				}
				cause = cause.getCause();
			} while (cause != null);
			
			return saveByServerPK(environment, bean);
		}
	}
	
	/**
	 * Créer un ensemble de bean
	 *
	 * @param environment
	 * @param beans
	 * @return
	 * @throws DaoException
	 */
	public List<BEAN> create(final Environment environment, final Collection<BEAN> beans)
			throws DaoException {
		// The DAO is chosen from the first bean's class, so every bean should share it; an empty
		// collection returns an empty list without opening a DAO.
		final List<BEAN> retour = new ArrayList<BEAN>(beans.size());
		if (!beans.isEmpty()) {
			final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(environment, beans.iterator()
					.next().getClass());
			for (final BEAN bean : beans) {
				try {
					dao.create(bean);
					retour.add(bean);
				} catch (SQLException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					Throwable cause = e;
					do {
						if (cause instanceof SQLiteConstraintException) {
							FirebaseCrashlytics.getInstance().recordException(e);
							Logger.log(LogLevel.ERROR, mContext, environment, "######## serverId dupliqué ########");
							Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant du serveur :");
							Logger.log(LogLevel.ERROR, mContext, environment, bean.toString());
							Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant de la bdd :");
							BEAN stored = findByServerPK(environment, bean.getServerPK());
							Logger.log(LogLevel.ERROR, mContext, environment, String.valueOf(stored));
							// On a constraint violation, retour is discarded and the whole
							// collection goes through saveByServerPK, including beans created
							// earlier in this loop.
							return saveByServerPK(environment, beans);
						}
						cause = cause.getCause();
					} while (cause != null);
					
					// Other SQL errors send only this bean through saveByServerPK, and the loop
					// goes on.
					retour.add(saveByServerPK(environment, bean));
				}
				
			}
		}
		return retour;
	}

	
	/**
	 * MAJ du bean avec l'id spécifié
	 *
	 * @param environment
	 * @param bean
	 * @return
	 */
	public BEAN update(final Environment environment, final BEAN bean) {
		try {
			final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(environment, bean.getClass());
			// Unlike create, there is no upsert fallback: every SQLException ends in DaoException,
			// after extra logging for constraint violations.
			dao.update(bean);
			return bean;
		} catch (SQLException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Throwable cause = e;
			do {
				if (cause instanceof SQLiteConstraintException) {
					FirebaseCrashlytics.getInstance().recordException(e);
					Logger.log(LogLevel.ERROR, mContext, environment, "######## serverId dupliqué ########");
					Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant du serveur :");
					Logger.log(LogLevel.ERROR, mContext, environment, bean.toString());
					Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant de la bdd :");
					BEAN stored = findByServerPK(environment, bean.getServerPK());
					Logger.log(LogLevel.ERROR, mContext, environment, String.valueOf(stored));
					Log.wtf("duplicate", cause);
				}
				cause = cause.getCause();
			} while (cause != null);
			
			throw new DaoException(e);
		}
	}
	
	/**
	 * MAJ de l'ensemble de bean
	 *
	 * @param environment
	 * @param beans
	 * @return
	 * @throws DaoException
	 */
	public List<BEAN> update(final Environment environment, final Collection<BEAN> beans)
			throws DaoException {
		final List<BEAN> retour = new ArrayList<BEAN>(beans.size());
		if (!beans.isEmpty()) {
			final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(environment, beans.iterator()
					.next().getClass());
			// Stops at the first failing bean with DaoException; beans updated before it stay
			// updated, since no transaction is opened here.
			for (final BEAN bean : beans) {
				try {
					dao.update(bean);
					retour.add(bean);
				} catch (SQLException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					Throwable cause = e;
					do {
						if (cause instanceof SQLiteConstraintException) {
							FirebaseCrashlytics.getInstance().recordException(e);
							Logger.log(LogLevel.ERROR, mContext, environment, "######## serverId dupliqué ########");
							Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant du serveur :");
							Logger.log(LogLevel.ERROR, mContext, environment, bean.toString());
							Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant de la bdd :");
							BEAN stored = findByServerPK(environment, bean.getServerPK());
							Logger.log(LogLevel.ERROR, mContext, environment, String.valueOf(stored));
							Log.wtf("duplicate", cause);
						}
						cause = cause.getCause();
					} while (cause != null);
					
					throw new DaoException(e);
				}
			}
		}
		return retour;
	}
	
	/**
	 * Enregistre le bean fournit en base
	 *
	 * @param environment
	 * @param bean
	 * @return
	 * @throws DaoException
	 */
	public BEAN save(final Environment environment, final BEAN bean)
			throws DaoException {
		
		// A bean with id 0 and a serverPK counts as not yet linked to a local row, so it is
		// matched by serverPK instead of inserted. Example: id 0 and serverPK "A" goes to
		// saveByServerPK. bean must not be null, since the next path calls bean.getClass().
		if (bean != null && bean.getId() == 0 && bean.getServerPK() != null) {
			return saveByServerPK(environment, bean);
		}
		
		try {
			final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(environment, bean.getClass());
			// createOrUpdate inserts or updates depending on whether the id already exists.
			dao.createOrUpdate(bean);
			
			return bean;
		} catch (SQLException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Throwable cause = e;
			do {
				if (cause instanceof SQLiteConstraintException) {
					FirebaseCrashlytics.getInstance().recordException(e);
					Logger.log(LogLevel.ERROR, mContext, environment, "######## serverId dupliqué ########");
					Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant du serveur :");
					Logger.log(LogLevel.ERROR, mContext, environment, bean.toString());
					Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant de la bdd :");
					BEAN stored = findByServerPK(environment, bean.getServerPK());
					Logger.log(LogLevel.ERROR, mContext, environment, String.valueOf(stored));
					return saveByServerPK(environment, bean);
				}
				cause = cause.getCause();
			} while (cause != null);
			
			return saveByServerPK(environment, bean);
		}
	}
	
	/**
	 * Enregistre l'ensemble de bean fournit en base
	 *
	 * @param environment
	 * @param beans
	 * @return
	 * @throws DaoException
	 */
	public List<BEAN> save(final Environment environment, final Collection<BEAN> beans)
			throws DaoException {
		final List<BEAN> retour = new ArrayList<BEAN>(beans.size());
		if (!beans.isEmpty()) {
			// As in create, the DAO comes from the first bean's class, and an empty collection
			// returns an empty list.
			final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(environment, beans.iterator()
					.next().getClass());
			for (BEAN bean : beans) {
				if (bean != null && bean.getId() == 0 && bean.getServerPK() != null) {
					bean = saveByServerPK(environment, bean);
				} else {
					try {
						dao.createOrUpdate(bean);
					} catch (SQLException e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						Throwable cause = e;
						do {
							if (cause instanceof SQLiteConstraintException) {
								FirebaseCrashlytics.getInstance().recordException(e);
								Logger.log(LogLevel.ERROR, mContext, environment, "######## serverId dupliqué ########");
								Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant du serveur :");
								Logger.log(LogLevel.ERROR, mContext, environment, bean.toString());
								Logger.log(LogLevel.ERROR, mContext, environment, "Bean venant de la bdd :");
								BEAN stored = findByServerPK(environment, bean.getServerPK());
								Logger.log(LogLevel.ERROR, mContext, environment, String.valueOf(stored));
								// A constraint violation abandons retour and re-saves the whole
								// collection by serverPK, including beans already written in this
								// loop.
								return saveByServerPK(environment, beans);
							}
							cause = cause.getCause();
						} while (cause != null);
						
						bean = saveByServerPK(environment, bean);
					}
				}
				// retour holds what was written, including whatever saveByServerPK returned.
				retour.add(bean);
			}
		}
		return retour;
	}
	
	
	/**
	 * Suppression du bean fournit
	 *
	 * @param environment
	 * @param bean
	 * @return
	 */
	public int delete(final Environment environment, final BEAN bean) {
		try {
			final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(environment, bean.getClass());
			// Returns the number of rows deleted.
			return dao.delete(bean);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
	
	public int deleteAll(final Environment environment, final Class<BEAN> clazz) {
		try {
			final Dao<BEAN, Integer> dao = getDao(environment, clazz);
			
			// A delete builder without a where clause removes every row of the table and returns
			// that count.
			return dao.deleteBuilder().delete();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
	
	/**
	 * Recherche le bean par sa clé serveur, à surcharger dans la classe fille
	 *
	 * @param environment
	 * @param serverPK
	 * @return
	 * @throws DaoException
	 */
	
	public BEAN findByServerPK(final Environment environment, final String serverPK)
			throws DaoException {
		// Default that always throws; subclasses must override it because the constraint-violation
		// paths of create, update and save call it.
		throw new UnsupportedOperationException("Il faut override cette méthode dans la classe fille");
	}
	
	/**
	 * Final helper for those overrides: the first row whose serverPK column equals the value, or
	 * null when none matches.
	 */
	public final BEAN findByServerPK(final Environment environment, final String serverPK,
										final Class<BEAN> clazz) throws DaoException {
		try {
			final Dao<BEAN, Integer> dao = getDao(environment, clazz);
			final Where<BEAN, Integer> where = dao.queryBuilder().where();
			where.eq("serverPK", serverPK);
			return where.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
	
	/**
	 * Saves each bean one at a time; saved is never null, because the single-bean version returns
	 * its argument or throws.
	 */
	public List<BEAN> saveByServerPK(final Environment environment, final Collection<BEAN> beans)
			throws DaoException {
		final List<BEAN> retour = new ArrayList<BEAN>(beans.size());
		for (final BEAN bean : beans) {
			BEAN saved = saveByServerPK(environment, bean);
			Log.d(TAG, saved.toString());
			retour.add(saved);
		}
		return retour;
	}
	
	/**
	 * Suppression de la donnée locale et la remplace par la donnée issue du serveur
	 *
	 * @param environment
	 * @param bean
	 * @return
	 * @throws DaoException
	 */
	
	public BEAN saveByServerPK(final Environment environment, final BEAN bean)
			throws DaoException {
		
		// The sync flag is set before the write, so it stays set on the bean even when the write
		// fails.
		bean.setSync(true);
		
		try {
			final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(environment, bean.getClass());
			final Where<BEAN, Integer> where = dao.queryBuilder().where();
			where.eq("serverPK", bean.getServerPK());
			// Matches on serverPK OR uuid when a uuid exists. Example: serverPK "S1" and uuid "U1"
			// gives serverPK = 'S1' OR uuid = 'U1', and only the first match is used.
			if (bean.getUuid() != null) {
				where.or();
				where.eq("uuid", bean.getUuid());
			}
			final BEAN old = where.queryForFirst();
			
			if (old == null) {
				dao.create(bean);
			} else {
				// Copying the stored id makes the update overwrite that row; the bean's own id is
				// discarded.
				bean.setId(old.getId());
				dao.update(bean);
			}

			return bean;
		} catch (SQLException e) {
			Log.e("dao", "Erreur lors du save bdd", e);
			throw new DaoException(e);
		}
	}
	
	/**
	 * ET des {@link Where}
	 *
	 * @param queryBuilder
	 * @param wheres
	 * @return
	 */
	public Where<BEAN, Integer> and(final QueryBuilder<BEAN, Integer> queryBuilder,
									final List<Where<BEAN, Integer>> wheres) {
		
		final Where<BEAN, Integer> where;
		
		// One Where is returned as is, two are joined directly, and three or more pass the rest as
		// an array; for example, four gives and(w0, w1, [w2, w3]). An empty list reaches get(0)
		// and throws IndexOutOfBoundsException.
		switch (wheres.size()) {
			case 1:
				where = wheres.get(0);
				break;
			case 2:
				where = queryBuilder.where().and(wheres.get(0), wheres.get(1));
				break;
			default:
				where = queryBuilder
						.where()
						.and(wheres.get(0), wheres.get(1),
								wheres.subList(2, wheres.size()).toArray(new Where[0]));
				break;
		}
		queryBuilder.reset();
		return where;
	}
	
	/**
	 * OU des {@link Where}
	 *
	 * @param queryBuilder
	 * @param wheres
	 * @return
	 */
	public Where<BEAN, Integer> or(final QueryBuilder<BEAN, Integer> queryBuilder,
								   final List<Where<BEAN, Integer>> wheres) {
		
		final Where<BEAN, Integer> where;
		
		// Same size cases as and(), joined with OR; an empty list also throws
		// IndexOutOfBoundsException.
		switch (wheres.size()) {
			case 1:
				where = wheres.get(0);
				break;
			case 2:
				where = queryBuilder.where().or(wheres.get(0), wheres.get(1));
				break;
			default:
				where = queryBuilder
						.where()
						.or(wheres.get(0), wheres.get(1),
								wheres.subList(2, wheres.size()).toArray(new Where[0]));
				break;
		}
		queryBuilder.reset();
		return where;
	}
}
