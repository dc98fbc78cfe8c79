package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;

/**
 * SQL access to the town doctors. The appointment DAO stores an appointment's referring doctor
 * through it, by server PK.
 */
public class CityDoctorDaoImpl extends AbstractDao<CityDoctorBeans> {

    public CityDoctorDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * The first row with this server PK, or null.
     */
    @Override
    public CityDoctorBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pServerPK, CityDoctorBeans.class);
    }
}
