package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

import java.sql.SQLException;

/**
 * SQL copy of the laboratory parameters, the one row sent by the server.
 */
public class ThuitParamsDaoImpl extends AbstractDao<ThuitParamsBeans> {

    public ThuitParamsDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Returns the stored parameters, or null before the first online login stored them.
     */
    public ThuitParamsBeans find(Environment pEnvironment) throws DaoException {
        try {
            return getDao(pEnvironment, ThuitParamsBeans.class).queryBuilder().queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public ThuitParamsBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pServerPK, ThuitParamsBeans.class);
    }
}
