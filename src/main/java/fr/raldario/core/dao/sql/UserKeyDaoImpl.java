package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Local keys of the users, linked to their user by userId (the user's server id), so the same
 * keys serve every table a user is stored in.
 */
public class UserKeyDaoImpl extends AbstractDao<UserKeyBeans> {

	public UserKeyDaoImpl(Context context) {
		super(context);
	}

	/**
	 * The user (null stays null) with his stored keys set.
	 */
	public <U extends UserBeans> U withKeys(Environment environment, U user) throws DaoException {
		if (user != null) {
			user.setKeys(findByUser(environment, user));
		}
		return user;
	}

	/**
	 * The stored keys of the user; none while he has no server id.
	 */
	public List<UserKeyBeans> findByUser(Environment environment, UserBeans user) throws DaoException {
		if (user.getServerId() == null) {
			return new ArrayList<>();
		}
		try {
			return getDao(environment, UserKeyBeans.class).queryBuilder()
					.orderBy("id", true)
					.where().eq("userId", new SelectArg(user.getServerId()))
					.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Replaces the stored keys of the user by the ones he holds, in one transaction, so a reader on
	 * another thread never sees them half written. Nothing is stored while he has no server id.
	 */
	public void saveByUser(Environment environment, UserBeans user) throws DaoException {
		if (user.getServerId() == null) {
			return;
		}
		try {
			final Dao<UserKeyBeans, Integer> dao = getDao(environment, UserKeyBeans.class);
			TransactionManager.callInTransaction(dao.getConnectionSource(), () -> {
				final DeleteBuilder<UserKeyBeans, Integer> deleteBuilder = dao.deleteBuilder();
				deleteBuilder.where().eq("userId", new SelectArg(user.getServerId()));
				deleteBuilder.delete();
				for (UserKeyBeans key : user.getKeys()) {
					key.setId(0);
					key.setUserId(user.getServerId());
					dao.create(key);
				}
				return null;
			});
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
}
