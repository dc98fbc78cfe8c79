/*
 * Fetches the contener list from the REST service and stores it locally. find runs a GET on the
 * contener resource inside tryThis, then hands the beans to the SQL ContenerDaoImpl, and callers
 * receive what saveByServerPK returns rather than the raw response. getClazz supplies the
 * ListResponse<ContenerBeans> type reference, matching the ListResponse that exchange returns
 * here.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ContenerBeans;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * REST access to the conteners. Every contener fetched is saved into the local SQL store by
 * server PK, and the saved beans are returned.
 */
public class ContenerDaoImpl extends AbstractDao {

    public ContenerDaoImpl(Context pContext) {
        super(pContext);
    }

    public List<ContenerBeans> find(final Environment pEnvironment) {
        return tryThis(new RestMethod<List<ContenerBeans>>() {
            @Override
            public List<ContenerBeans> execute() throws DaoException {
                ListResponse<ContenerBeans> response = exchange(pEnvironment, HttpMethod.GET, "contener");
                // The SQL DAO shares this class's simple name, so it has to be written fully
                // qualified.
                return new fr.raldario.thuit_core.dao.sql.ContenerDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<ContenerBeans>>() {
        };
    }
}
