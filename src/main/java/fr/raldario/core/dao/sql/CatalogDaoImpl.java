package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.SelectArg;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

/**
 * Local catalog entries, as saved by the REST DAO.
 */
public class CatalogDaoImpl extends AbstractDao<CatalogBeans> implements CatalogDao {

	public CatalogDaoImpl(Context context) {
		super(context);
	}

	/**
	 * The entry with this local id.
	 */
	@Override
	public CatalogBeans find(Environment environment, String id) throws DaoException {
		return find(environment, id, CatalogBeans.class);
	}

	/**
	 * The entries of a type, in local id order.
	 */
	@Override
	public List<CatalogBeans> findByType(Environment environment, long type) throws DaoException {
		try {
			return getDao(environment, CatalogBeans.class).queryBuilder()
					.orderBy("id", true)
					.where().eq("typeId", new SelectArg(type))
					.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public CatalogBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
		return findByServerPK(environment, serverPK, CatalogBeans.class);
	}
}
