/*
 * Builds an unsynchronized bag record for a scanned barcode and links it to a tour, a bag type, a
 * deposit's collect order and, optionally, a container. It also increments the tour's bag counter
 * as a side effect.
 */
package fr.raldario.thuitcoursier.tour;

import android.content.Context;

import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuitcoursier.environment.Environment;

public class TourBagFactory {

    public static TourBagBeans create(Context context, Environment pEnvironment, TourBeans pTour, String pBagBarCodeContent, Long pTypeId, TourDepositBeans pTourDeposit, TourContenerBeans tourContener) {
        Logger.log(LogLevel.INFO, context, pEnvironment, "Creation du sachet: " + pBagBarCodeContent, context.getClass(), "create");
        // The caller's tour object is changed here, before the bag exists, although the bag is not
        // added to the tour's bag list by this method.
        pTour.setBagNumber(pTour.getBagNumber()+1);

        TourBagBeans bagBeans = new TourBagBeans();
        bagBeans.setCode(pBagBarCodeContent);
        bagBeans.setTypeId(pTypeId);
        bagBeans.setTour(pTour);
        // Only the deposit's collect order is copied, not the deposit itself, and pTourDeposit
        // must not be null.
        bagBeans.setDepositCollectOrder(pTourDeposit.getCollectOrder());
        // With no container, the bag's container key stays unset.
        if (tourContener != null) {
            bagBeans.setContenerPK(tourContener.getContenerPK());
        }
        bagBeans.setSync(false);

        return bagBeans;
    }
}
