/*
 * Receives the outcome of one queued tour upload: the saved tour on success, or the exception on
 * failure.
 */
package fr.raldario.thuitcoursier.tour;

import fr.raldario.thuit_core.beans.TourBeans;

public interface TourSyncCallback {

    void success(TourBeans pTourBeans);
    void fail(Exception ex);
}
