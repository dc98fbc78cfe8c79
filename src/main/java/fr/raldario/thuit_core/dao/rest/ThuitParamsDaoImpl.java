package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;


import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * REST access to the laboratory parameters of the courier application. The parameters fetched
 * are saved into the local SQL store, which the login lock reads when offline.
 */
public class ThuitParamsDaoImpl extends AbstractDao {

    public ThuitParamsDaoImpl(Context pContext) {
        super(pContext);
    }

    public ThuitParamsBeans find(final Environment pEnvironment) {
        return tryThis(new RestMethod<ThuitParamsBeans>() {
            @Override
            public ThuitParamsBeans execute() throws DaoException {
                ListResponse<ThuitParamsBeans> response = exchange(pEnvironment, HttpMethod.GET, "thuitparams");
                fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl sqlDao = new fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl(mContext);
                // The request carries If-Modified-Since: an empty answer means nothing changed
                // since the last call, so the local copy is still the current one.
                if (response.isEmpty()) {
                    return sqlDao.find(pEnvironment);
                }
                return sqlDao.saveByServerPK(pEnvironment, response.getBeans().get(0));
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<ThuitParamsBeans>>() {
        };
    }
}
