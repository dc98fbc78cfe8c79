package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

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
import fr.raldario.thuit_core.beans.DriverBeans;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * REST side of the couriers (drivers). connect checks the credentials of the environment, update
 * pushes the driver, with its racing filter keys, and stores the server's copy locally.
 */
public class DriverDaoImpl extends AbstractDao {

    public DriverDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Same contract as the user connect: the server clock is checked against the device, and the
     * login statuses become the login, update, disable and reset exceptions, keeping the status.
     * The driver is returned as sent by the server; the caller stores it.
     */
    public DriverBeans connect(Environment pEnvironment) {
        try {
            HttpEntity<String> entity = getEntity(pEnvironment);
            String url = getUrl(pEnvironment, "driver/connect");
            ResponseEntity<ListResponse<DriverBeans>> responseEntity = getTemplate(pEnvironment).exchange(url,
                    HttpMethod.GET, entity, getClazz(), new HashMap<String, Object>());

            // Only a server clock more than 15 minutes ahead of the device is refused.
            if ((responseEntity.getHeaders().getDate() - new Date().getTime()) > (1000 * 60) * 15) {
                throw new HourException("Mettez votre smarphone à l'heure pour vous connecter!!!");
            }
            ListResponse<DriverBeans> body = responseEntity.getBody();
            if (body.isEmpty()) {
                throw new LoginException("Aucun utilisateur retourné!");
            }
            return body.getBeans().get(0);

        } catch (HttpClientErrorResponseException e) {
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
     * PUTs the driver and keeps the first bean of the response. The local password (the hash
     * stored at login) is put back on the server copy before it is saved by server PK, so the
     * offline login keeps working. A driver already flagged as sync is not sent.
     */
    public DriverBeans update(final Environment pEnvironment, final DriverBeans pBean) {
        return tryThis(new RestMethod<DriverBeans>() {
            @Override
            public DriverBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("stringPK", pBean.getServerPK());
                ListResponse<DriverBeans> response = exchange(pEnvironment, HttpMethod.PUT, "driver/{stringPK}", urlVariables, pBean);
                DriverBeans driverBeans = response.getBeans().get(0);
                driverBeans.setPassword(pBean.getPassword());
                return new fr.raldario.thuit_core.dao.sql.DriverDaoImpl(mContext).saveByServerPK(pEnvironment, driverBeans);
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<DriverBeans>>() {
        };
    }
}
