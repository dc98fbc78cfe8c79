/*
 * Loads the vehicle list over REST: find runs a GET on the vehicle path inside tryThis, decodes
 * the answer through the type getClazz supplies, and passes the whole list to the SQL vehicle DAO.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.VehicleBeans;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * REST access to the vehicles. Every vehicle fetched is saved into the local SQL store by server
 * PK, and the saved beans are returned.
 */
public class VehicleDaoImpl extends AbstractDao {

    public VehicleDaoImpl(Context pContext) {
        super(pContext);
    }

    public List<VehicleBeans> find(final Environment pEnvironment) {
        return tryThis(new RestMethod<List<VehicleBeans>>() {
            @Override
            public List<VehicleBeans> execute() throws DaoException {
                // Only the method and path are given: no url variables and no body.
                ListResponse<VehicleBeans> response = exchange(pEnvironment, HttpMethod.GET, "vehicle");
                return new fr.raldario.thuit_core.dao.sql.VehicleDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps the generic ListResponse<VehicleBeans> type at runtime, so
        // the JSON list decodes into vehicle beans.
        return new ParameterizedTypeReference<ListResponse<VehicleBeans>>() {
        };
    }
}
