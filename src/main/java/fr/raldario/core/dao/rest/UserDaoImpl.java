/*
 * Connects the user to the REST server and pushes user edits to it. connect calls the server's
 * connect endpoint and rejects the response when the server clock is more than 15 minutes ahead of
 * the phone. It also converts specific HTTP client error statuses into distinct login, update,
 * disable and reset exceptions. update sends the bean with PUT and stores the server's copy
 * locally through the SQL user DAO. find, create and delete are not supported.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.UserDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class UserDaoImpl extends AbstractDao implements UserDao {

    public UserDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public UserBeans find(Environment pEnvironment, String pId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UserBeans create(Environment pEnvironment, UserBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * The server must return at least one bean, since get(0) takes the first. The result is stored
     * through saveByServerPK, which is keyed on the server's primary key.
     */
    @Override
    public UserBeans update(final Environment pEnvironment, final UserBeans pBean) {

        return tryThis(new AbstractDao.RestMethod<UserBeans>() {
            @Override
            public UserBeans execute() throws DaoException {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("stringPK", pBean.getServerPK());
                UserBeans userBeans = exchange(pEnvironment, HttpMethod.PUT, "user/{stringPK}", map, pBean).getBeans().get(0);
                //reload the password
                userBeans.setPassword(pBean.getPassword());
                return new fr.raldario.core.dao.sql.UserDaoImpl(mContext).saveByServerPK(pEnvironment, userBeans);
            }
        });
    }

    @Override
    public int delete(Environment pEnvironment, UserBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UserBeans connect(Environment pEnvironment) {
        try {
            HttpEntity<String> entity = getEntity(pEnvironment);
            String url = getUrl(pEnvironment, "user/connect");
            ResponseEntity<ListResponse<UserBeans>> responseEntity = getTemplate(pEnvironment).exchange(url,
                    HttpMethod.GET, entity, getClazz(), new HashMap<String, Object>());

            // The server's Date header minus the local time must be at most 15 × 60 × 1000 =
            // 900000 ms. If the server reads 12:20 and the phone 12:00, the gap is 1200000 and
            // HourException is thrown. A phone clock ahead of the server gives a negative gap and
            // passes.
            if ((responseEntity.getHeaders().getDate() - new Date().getTime()) > (1000 * 60) * 15) {
                throw new HourException("Mettez votre smarphone à l'heure pour vous connecter!!!");
            }
            ListResponse<UserBeans> body = responseEntity.getBody();
            // An empty list means no user was returned, which is treated as a failed login.
            if (body.isEmpty()) {
                throw new LoginException("Aucun utilisateur retourné!");
            }
            return body.getBeans().get(0);

        } catch (HttpClientErrorResponseException e) {
            // UNAUTHORIZED and LOCKED both become LoginException. GONE, CONFLICT and
            // DESTINATION_LOCKED each map to their own exception, and every other status is
            // rethrown unchanged.
            switch (e.getStatusCode()) {
                case UNAUTHORIZED:
                case LOCKED:
                    throw new LoginException(e);
                case GONE:
                    throw new UpdateException(e);
                case CONFLICT:
                    throw new DisableException(e);
                case DESTINATION_LOCKED:
                    throw new ResetException(e);
                default:
                    throw e;
            }
        }

    }

    /**
     * connect passes this reference as the exchange response type, so the body is read as a
     * ListResponse of UserBeans.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<UserBeans>>() {
        };

    }

}
