/*
 * Talks to the server's sampler endpoints and mirrors what comes back into the local SQL store.
 * connect sends a GET to sampler/connect, rejects a phone clock that lags the server by more than
 * fifteen minutes, maps some HTTP client errors to login, update, reset and disable exceptions,
 * and returns the first sampler. update and findByServerPK run inside tryThis, call the server
 * through exchange with the server primary key as the stringPK URI variable, then save the
 * server's copy through the SQL SamplerDaoImpl built on the same context. find, create and delete
 * throw UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.InsertUpdateGenericQueryRest;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.SamplerDao;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class SamplerDaoImpl extends AbstractDao implements SamplerDao {

    public SamplerDaoImpl(Context pContext) {
        super(pContext);
    }

    public SamplerBeans connect(Environment pEnvironment) {
        try {
            HttpEntity requestEntity = getEntity(pEnvironment);
            String url = getUrl(pEnvironment, "sampler/connect");
            // The response body is read as ListResponse<SamplerBeans> through the type token
            // returned by getClazz.
            ResponseEntity<ListResponse<SamplerBeans>> result = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, requestEntity, getClazz());

            Date date = new Date();
            // The server Date header minus local time, both in milliseconds, is compared with 15 *
            // 60 * 1000 = 900000. Example: server at 12:20 and phone at 12:00 gives 1200000, which
            // throws; a phone ahead of the server gives a negative difference and passes.
            if (result.getHeaders().getDate()-date.getTime() > 15 * 60 * 1000)
                throw new HourException("Mettez votre smarphone à l'heure pour vous connecter!!!");

            ListResponse<SamplerBeans> response = result.getBody();
            // An empty list is reported as a login failure with no user returned; otherwise the
            // first bean is the connected sampler.
            if (response.isEmpty())
                throw new LoginException("Aucun utilisateur retourné!");

            return response.getBeans().get(0);
        }
        catch (HttpClientErrorResponseException clientException) {
            // UNAUTHORIZED and LOCKED become LoginException, GONE becomes UpdateException,
            // DESTINATION_LOCKED becomes ResetException and CONFLICT becomes DisableException,
            // each wrapping the original; any other status is rethrown unchanged.
            switch (clientException.getStatusCode()) {
                case UNAUTHORIZED:
                case LOCKED:
                    throw new LoginException(clientException);
                case GONE:
                    throw new UpdateException(clientException);
                case DESTINATION_LOCKED:
                    throw new ResetException(clientException);
                case CONFLICT:
                    throw new DisableException(clientException);
                default:
                    throw clientException;
            }
        }
    }

    @Override
    public SamplerBeans find(Environment pEnvironment, String pServerPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SamplerBeans create(Environment pEnvironment, SamplerBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SamplerBeans update(Environment pEnvironment, SamplerBeans pBean) {
        // Delegates with a null attribute array, which is passed as is into the
        // InsertUpdateGenericQueryRest body.
        return update(pEnvironment, pBean, null);
    }

    public SamplerBeans update(final Environment pEnvironment, final SamplerBeans pBean, final long[] pAttrs) {
        return tryThis(new RestMethod<SamplerBeans>() {
            @Override
            public SamplerBeans execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<>();
                uriVariables.put("stringPK", pBean.getServerPK());
                // PUTs the bean and attribute array to sampler/{stringPK}, with stringPK set to
                // the bean's server primary key.
                ListResponse<SamplerBeans> result = exchange(pEnvironment, HttpMethod.PUT, "sampler/{stringPK}", uriVariables, new InsertUpdateGenericQueryRest(pBean, pAttrs));
                SamplerBeans serverBeans = result.getBeans().get(0);
                // The first bean of the reply is stored locally through saveByServerPKNoPassword,
                // and that saved bean is returned.
                return new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(mContext).saveByServerPKNoPassword(pEnvironment, serverBeans);
            }
        });
    }

    @Override
    public int delete(Environment pEnvironment, SamplerBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps the generic type ListResponse<SamplerBeans> at runtime so
        // Spring can deserialize the list.
        return new ParameterizedTypeReference<ListResponse<SamplerBeans>>(){};
    }

    @Override
    public SamplerBeans findByServerPK(final Environment pEnvironment, final String pServerPK) {
        return tryThis(new RestMethod<SamplerBeans>() {
            @Override
            public SamplerBeans execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<>();
                uriVariables.put("stringPK", pServerPK);
                ListResponse<SamplerBeans> result = exchange(pEnvironment, HttpMethod.GET, "sampler/{stringPK}", uriVariables);
                List<SamplerBeans> beans = result.getBeans();
                // No sampler on the server returns null and leaves the local store untouched.
                if (beans.isEmpty())
                    return null;

                // Looks up the local copy so its password can be carried onto the server bean
                // before that bean overwrites the local row; with no local copy the server bean is
                // saved as received.
                SamplerBeans localBeans = new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(mContext).findByServerPK(pEnvironment, pServerPK);
                SamplerBeans serverBeans = beans.get(0);
                if (localBeans != null) {
                    serverBeans.setPassword(localBeans.getPassword());
                }
                return new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(mContext).saveByServerPK(pEnvironment, serverBeans);
            }
        });    }
}
