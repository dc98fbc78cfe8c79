package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * REST side of the enterprises: they are fetched page by page and saved locally by server PK.
 */
public class EnterpriseDaoImpl extends AbstractDao {

    /**
     * Number of enterprises asked for per page.
     */
    private static final int RECOVER = 100;

    public EnterpriseDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches the labo's enterprises (only those changed since the last call, when the server
     * honours If-Modified-Since), saves each page locally and returns the saved beans.
     */
    public List<EnterpriseBeans> findAll(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<EnterpriseBeans>>() {
            @Override
            public List<EnterpriseBeans> execute() throws DaoException {
                final List<EnterpriseBeans> saved = new ArrayList<>();
                final fr.raldario.core.dao.sql.EnterpriseDaoImpl sqlDao = new fr.raldario.core.dao.sql.EnterpriseDaoImpl(mContext);
                exchange(pEnvironment, HttpMethod.GET, "enterprise", RECOVER, new LimitHandler<EnterpriseBeans>() {
                    @Override
                    public void publish(ListResponse<EnterpriseBeans> response) throws DaoException {
                        if (!response.isEmpty()) {
                            saved.addAll(sqlDao.saveByServerPK(pEnvironment, response.getBeans()));
                        }
                    }
                });
                return saved;
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EnterpriseBeans>>() {
        };
    }
}
