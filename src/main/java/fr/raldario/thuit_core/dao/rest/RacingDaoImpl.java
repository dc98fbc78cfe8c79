package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.RacingBeans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * REST access to the racings (the planned rounds of deposits).
 */
public class RacingDaoImpl extends AbstractDao {

    /**
     * Racings fetched per request.
     */
    private static final int RECOVER = 100;

    public RacingDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches the racings of an entity type page by page. Each page is saved, with its deposits,
     * into the local SQL store as soon as it arrives; the callers read the local store afterwards.
     * Returns the saved racings.
     */
    public List<RacingBeans> findByType(final Environment pEnvironment, final Long pType) {
        return tryThis(new RestMethod<List<RacingBeans>>() {
            @Override
            public List<RacingBeans> execute() throws DaoException {
                final List<RacingBeans> racings = new ArrayList<>();
                final fr.raldario.thuit_core.dao.sql.RacingDaoImpl sqlDao = new fr.raldario.thuit_core.dao.sql.RacingDaoImpl(mContext);
                Map<String, Object> urlVariables = new HashMap<>();
                urlVariables.put("type", pType);
                exchange(pEnvironment, HttpMethod.GET, "racing/type/{type}", urlVariables, RECOVER,
                        new LimitHandler<RacingBeans>() {
                            @Override
                            public void publish(ListResponse<RacingBeans> response) throws DaoException {
                                racings.addAll(sqlDao.saveByServerPK(pEnvironment, response.getBeans()));
                            }
                        });
                return racings;
            }
        });
    }

    /**
     * Returns the racing with, on each deposit, the number of bags waiting to be delivered there.
     * The answer is used as it is and not stored, since it would overwrite the racing's own
     * deposits. It is asked without If-Modified-Since, so the counts always come whole. Returns
     * null when the server sends no racing.
     */
    public RacingBeans findDepositDelivery(final Environment pEnvironment, final String pRacingPK) {
        return tryThis(new RestMethod<RacingBeans>() {
            @Override
            public RacingBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<>();
                urlVariables.put("racingPK", pRacingPK);
                HttpEntity<String> entity = getEntity(pEnvironment);
                String url = getUrl(pEnvironment, "racing/delivery/{racingPK}");
                ListResponse<RacingBeans> response = (ListResponse<RacingBeans>) getTemplate(pEnvironment)
                        .exchange(url, HttpMethod.GET, entity, getClazz(), urlVariables).getBody();
                if (response.isEmpty()) {
                    return null;
                }
                return response.getBeans().get(0);
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<RacingBeans>>() {
        };
    }
}
