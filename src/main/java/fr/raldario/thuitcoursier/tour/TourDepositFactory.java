/*
 * Creates a deposit stop for a tour, holding the deposit address's server key and its position in
 * the collect sequence. It takes the scheduled time from the racing deposit when one is given. The
 * late flag starts at the catalog NO value, the unknown bag count starts at zero and the record
 * starts unsynchronized.
 */
package fr.raldario.thuitcoursier.tour;

import android.content.Context;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuitcoursier.environment.Environment;

import java.util.Date;

public class TourDepositFactory {

    public static TourDepositBeans create(Context context, Environment pEnvironment, TourBeans pTour, EnterpriseBeans pDepositAddress, Integer pCollectOrder, RacingDepositBeans pRacingDeposit) {
        Logger.log(LogLevel.INFO, context, pEnvironment, "Creation d'un dépôt", context.getClass(), "create");

        TourDepositBeans tourDepositBeans = new TourDepositBeans();
        // The begin date is the moment of creation, not the scheduled time set below.
        tourDepositBeans.setBeginDate(new Date());
        tourDepositBeans.setDepositPK(pDepositAddress.getServerPK());
        tourDepositBeans.setTour(pTour);
        tourDepositBeans.setCollectOrder(pCollectOrder);
        tourDepositBeans.setLateId(CatalogDao.NO);
        // Without a racing deposit the scheduled time falls back to 0 rather than staying unset.
        if (pRacingDeposit != null) {
            tourDepositBeans.setScheduleTime(pRacingDeposit.getScheduleTime());
        } else {
            tourDepositBeans.setScheduleTime(0);
        }
        tourDepositBeans.setSync(false);
        tourDepositBeans.setUnknownBagNumber(0);

        return tourDepositBeans;
    }
}
