package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * Local users. A user is read and written with his keys (UserKeyDaoImpl).
 */
public class UserDaoImpl extends AbstractDao<UserBeans> {

	public UserDaoImpl(Context context) {
		super(context);
	}

	@Override
	public UserBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
		return new UserKeyDaoImpl(mContext).withKeys(environment, findByServerPK(environment, serverPK, UserBeans.class));
	}

	@Override
	public UserBeans saveByServerPK(Environment environment, UserBeans bean) throws DaoException {
		final UserBeans saved = super.saveByServerPK(environment, bean);
		new UserKeyDaoImpl(mContext).saveByUser(environment, saved);
		return saved;
	}
}
