/*
 * Reads catalog entries from the REST server, saves them through the SQL CatalogDaoImpl by server
 * key and returns what that save returns; create, update and delete throw
 * UnsupportedOperationException. Each read runs inside tryThis, so HTTP error statuses become the
 * base class's domain exceptions, and uses the synchronized exchange, so a repeated read of the
 * same URL sends If-Modified-Since.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;
import android.text.TextUtils;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class CatalogDaoImpl extends AbstractDao implements CatalogDao {

    public CatalogDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public CatalogBeans create(Environment pEnvironment, CatalogBeans pObject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CatalogBeans update(Environment pEnvironment, CatalogBeans pObject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, CatalogBeans pObject) {
        throw new UnsupportedOperationException();
    }

    /**
     * Fetches one entry by server key; an empty response gives null, otherwise only the first bean
     * is saved locally and returned.
     */
    @Override
    public CatalogBeans find(final Environment pEnvironment, final String pServerPK) {
        return tryThis(new RestMethod<CatalogBeans>() {

            @Override
            public CatalogBeans execute() throws DaoException {

                Map<String, Object> urlVariables = new HashMap<>();
                urlVariables.put("stringPK", pServerPK);
                ListResponse<CatalogBeans> response = exchange(pEnvironment, HttpMethod.GET,
                        "catalog/{stringPK}", urlVariables);

                if (response.isEmpty()) {
                    return null;
                } else {
                    return new fr.raldario.core.dao.sql.CatalogDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans().get(0));
                }
            }
        });
    }

    @Override
    public List<CatalogBeans> findByType(final Environment pEnvironment, final long pType) {
        return tryThis(new RestMethod<List<CatalogBeans>>() {

            @Override
            public List<CatalogBeans> execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<>();
                urlVariables.put("type", pType);
                ListResponse<CatalogBeans> response = exchange(pEnvironment, HttpMethod.GET,
                        "catalog/type/{type}", urlVariables);
                return new fr.raldario.core.dao.sql.CatalogDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    /**
     * Type ids are joined with '#' into one path segment, e.g. {3, 7} becomes 3#7, and an empty
     * array leaves the segment empty; UriTemplate encodes the expanded value, so the '#' is sent
     * escaped instead of starting a fragment.
     */
    public List<CatalogBeans> findByTypes(final Environment pEnvironment, final Long[] pTypes) throws DaoException {
        return tryThis(new RestMethod<List<CatalogBeans>>() {
            @Override
            public List<CatalogBeans> execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<>();
                urlVariables.put("type", TextUtils.join("#", pTypes));
                ListResponse<CatalogBeans> response = exchange(pEnvironment, HttpMethod.GET,
                        "catalog/types/{type}", urlVariables);
                return new fr.raldario.core.dao.sql.CatalogDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    /**
     * The anonymous subclass keeps the generic argument, so the base exchanges deserialize bodies
     * into ListResponse of CatalogBeans.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<CatalogBeans>>() {
        };
    }
}
