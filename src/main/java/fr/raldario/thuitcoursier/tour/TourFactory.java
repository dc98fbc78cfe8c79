/*
 * Starts a new in-progress tour for a driver from a racing's server key. The tour has the current
 * time as its start, no lateness, empty deposit, container and bag lists, and counters at zero.
 */
package fr.raldario.thuitcoursier.tour;

import android.content.Context;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuitcoursier.environment.Environment;

import java.util.ArrayList;
import java.util.Date;

public class TourFactory {

    /**
     * Créer une tournée à partir d'une course
     */
    public static TourBeans create(Context context, Environment pEnvironment, RacingBeans pRacing, DriverBeans pDriverBeans) {
        Logger.log(LogLevel.INFO, context, pEnvironment, "Création d'une tournée", context.getClass(), "create");

        TourBeans tourBeans = new TourBeans();
        tourBeans.setBeginDate(new Date());
        tourBeans.setFinishId(CatalogDao.IN_PROGRESS);
        tourBeans.setLateId(CatalogDao.NO);
        tourBeans.setDriver(pDriverBeans);
        tourBeans.setRacingPK(pRacing.getServerPK());
        // The lists are empty rather than null, so callers can add deposits, containers and bags
        // directly.
        tourBeans.setDepositList(new ArrayList<>());
        tourBeans.setContenerList(new ArrayList<>());
        tourBeans.setBagList(new ArrayList<>());
        tourBeans.setSync(false);
        // Both counters start at zero, and TourBagFactory.create increments the bag counter once
        // for each bag it builds.
        tourBeans.setBagNumber(0);
        tourBeans.setUnknownBagNumber(0);

        return tourBeans;
    }
}
