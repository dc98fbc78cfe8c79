package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PrescriptionBeans;

/**
 * SQL access to prescriptions. Appointments reach them through AppointmentPrescriptionDaoImpl,
 * which saves and deletes them here.
 */
public class PrescriptionDaoImpl extends AbstractDao<PrescriptionBeans> {

    public PrescriptionDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public PrescriptionBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pServerPK, PrescriptionBeans.class);
    }
}
