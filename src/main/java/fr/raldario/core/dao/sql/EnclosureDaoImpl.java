package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.EnclosureDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

public class EnclosureDaoImpl extends AbstractDao<EnclosureBeans> implements EnclosureDao {

	public EnclosureDaoImpl(Context context) {
		super(context);
	}

	/**
	 * The enclosure with this local id.
	 */
	@Override
	public EnclosureBeans find(Environment environment, String id) throws DaoException {
		return find(environment, id, EnclosureBeans.class);
	}

	@Override
	public EnclosureBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
		return findByServerPK(environment, serverPK, EnclosureBeans.class);
	}
}
