package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * Local facts. The fact's enclosure is a row of its own: it is saved first, so the fact refers
 * to its local id.
 */
public class FactDaoImpl extends AbstractDao<FactBeans> {

	public FactDaoImpl(Context context) {
		super(context);
	}

	@Override
	public FactBeans save(Environment environment, FactBeans bean) throws DaoException {
		saveEnclosure(environment, bean);
		return super.save(environment, bean);
	}

	@Override
	public FactBeans saveByServerPK(Environment environment, FactBeans bean) throws DaoException {
		saveEnclosure(environment, bean);
		return super.saveByServerPK(environment, bean);
	}

	@Override
	public FactBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
		return findByServerPK(environment, serverPK, FactBeans.class);
	}

	private void saveEnclosure(Environment environment, FactBeans bean) throws DaoException {
		if (bean != null && bean.getEnclosure() != null) {
			bean.setEnclosure(new EnclosureDaoImpl(mContext).save(environment, bean.getEnclosure()));
		}
	}
}
