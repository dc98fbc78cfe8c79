package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;

/**
 * SQL access to the patients. The appointment DAO stores an appointment's patient through it.
 */
public class PatientDaoImpl extends AbstractDao<PatientBeans> {

    public PatientDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * The first row with this server PK, or null.
     */
    @Override
    public PatientBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pServerPK, PatientBeans.class);
    }
}
