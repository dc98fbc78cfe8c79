/*
 * Builds a tour container entry from a container's server key. The entry starts as not delivered
 * and not yet synchronized.
 */
package fr.raldario.thuitcoursier.tour;

import android.content.Context;

import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuitcoursier.environment.Environment;

public class TourContenerFactory {

    public static TourContenerBeans create(Context context, Environment pEnvironment, TourBeans pTour, ContenerBeans pContener) {
        Logger.log(LogLevel.INFO, context, pEnvironment, "Creation d'un contenant", context.getClass(), "create");

        TourContenerBeans tourContenerBeans = new TourContenerBeans();
        tourContenerBeans.setTour(pTour);
        // The entry keeps only the container's server key, so pContener must not be null and needs
        // a server key to be meaningful.
        tourContenerBeans.setContenerPK(pContener.getServerPK());
        tourContenerBeans.setDelivery(TourContenerBeans.StatusOfDelivery.NOT_DELIVERY);
        tourContenerBeans.setSync(false);

        return tourContenerBeans;
    }
}
