/*
 * Stores the vehicles in the local SQL database; lookups by server PK go through the generic
 * AbstractDao query, typed to VehicleBeans.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.VehicleBeans;

/**
 * SQL access to the vehicles, filled from the server at login.
 */
public class VehicleDaoImpl extends AbstractDao<VehicleBeans> {

    public VehicleDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public VehicleBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        // The class argument tells the generic lookup in AbstractDao which table to read.
        return super.findByServerPK(pEnvironment, pServerPK, VehicleBeans.class);
    }
}
