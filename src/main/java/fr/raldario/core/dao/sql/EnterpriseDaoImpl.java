package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

public class EnterpriseDaoImpl extends AbstractDao<EnterpriseBeans> {

	public EnterpriseDaoImpl(Context context) {
		super(context);
	}

	@Override
	public EnterpriseBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
		return findByServerPK(environment, serverPK, EnterpriseBeans.class);
	}
}
