package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.SelectArg;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ContenerBeans;

import java.sql.SQLException;

/**
 * SQL access to the conteners, filled from the server at login.
 */
public class ContenerDaoImpl extends AbstractDao<ContenerBeans> {

    public ContenerDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public ContenerBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pServerPK, ContenerBeans.class);
    }

    /**
     * The contener with this code (the one printed on it), or null.
     */
    public ContenerBeans findByCode(Environment pEnvironment, String pCode) throws DaoException {
        try {
            return getDao(pEnvironment, ContenerBeans.class).queryBuilder()
                    .where().eq("code", new SelectArg(pCode))
                    .queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
