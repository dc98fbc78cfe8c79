package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;

/**
 * SQL access to the biology analyses of the catalog, looked up by server PK.
 */
public class BiologyAnalysisDaoImpl extends AbstractDao<BiologyAnalysisBeans> {

    public BiologyAnalysisDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * The first row with this server PK, or null.
     */
    @Override
    public BiologyAnalysisBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pServerPK, BiologyAnalysisBeans.class);
    }
}
