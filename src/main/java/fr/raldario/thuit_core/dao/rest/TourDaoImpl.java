package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.TourBeans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * REST side of the tours. A tour travels with its deposits, conteners and bags, and the server's
 * copy is what gets stored locally.
 */
public class TourDaoImpl extends AbstractDao {

    public TourDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Sends the tour: POST for a tour the server does not know yet (no server PK), PUT on its
     * server PK otherwise. The server answers with its copy of the tour and children, which is
     * stored locally by server PK (so flagged synced) and returned. A tour already flagged as sync
     * is not sent again and is only stored.
     */
    public TourBeans save(final Environment pEnvironment, final TourBeans pTour) {
        return tryThis(new RestMethod<TourBeans>() {
            @Override
            public TourBeans execute() throws DaoException {
                ListResponse<TourBeans> response;
                if (pTour.getServerPK() == null) {
                    response = exchange(pEnvironment, HttpMethod.POST, "tour", pTour);
                } else {
                    Map<String, Object> urlVariables = new HashMap<>();
                    urlVariables.put("stringPK", pTour.getServerPK());
                    response = exchange(pEnvironment, HttpMethod.PUT, "tour/{stringPK}", urlVariables, pTour);
                }
                TourBeans serverTour = response.getBeans().get(0);
                // The server's copy is the tour that was sent: it takes the local uuid, so the
                // local row is found and replaced rather than doubled.
                serverTour.setUuid(pTour.getUuid());
                return new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext).saveByServerPK(pEnvironment, serverTour);
            }
        });
    }

    /**
     * Fetches the tours running on the racings that share a traction deposit (drive out or drive
     * in) with pRacingPK, with their drivers, and stores them locally; the caller then reads the
     * local store. Returns the stored tours, which leave out the session driver's own.
     */
    public List<TourBeans> findForTraction(final Environment pEnvironment, final String pRacingPK) {
        return tryThis(new RestMethod<List<TourBeans>>() {
            @Override
            public List<TourBeans> execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<>();
                urlVariables.put("racingPK", pRacingPK);
                ListResponse<TourBeans> response = exchange(pEnvironment, HttpMethod.GET,
                        "tour/traction/{racingPK}", urlVariables);
                // The session driver's own tours are kept by this device, which may hold changes
                // the server has not received yet: they are not overwritten.
                List<TourBeans> tours = new ArrayList<>();
                for (TourBeans tour : response.getBeans()) {
                    if (tour.getDriver() == null
                            || !pEnvironment.getUser().getServerPK().equals(tour.getDriver().getServerPK())) {
                        tours.add(tour);
                    }
                }
                return new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext).saveByServerPK(pEnvironment, tours);
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<TourBeans>>() {
        };
    }
}
