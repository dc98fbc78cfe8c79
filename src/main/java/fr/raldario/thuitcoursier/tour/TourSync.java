/*
 * Tour uploads are run through a static FIFO queue so that at most one save request runs at a
 * time. synchronize adds a clone of the tour and its callback to the queue. checkAndExecuteTask
 * starts a Sync task for the head of the queue, but only while the isTaskRunning flag is clear.
 * When a Sync ends, it broadcasts the outcome, calls the callback, removes its task, clears the
 * flag and starts the next queued task. After a success, the saved tour is merged into every tour
 * still waiting. The queue and the flag are static and shared by every caller in the process.
 */
package fr.raldario.thuitcoursier.tour;

import android.content.Context;
import android.content.Intent;

import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult.ERROR_TYPE;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.rest.TourDaoImpl;
import fr.raldario.thuitcoursier.activities.ThuitCoursierActivity;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.util.PadAsyncTask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public class TourSync {

    /**
     * Set in onPreExecute and cleared in both outcome handlers; while it is true, new requests are
     * only queued.
     */
    private static boolean isTaskRunning;
    /**
     * The head of the list is the task in flight, and it stays in the list until its outcome
     * handler removes it.
     */
    private static ArrayList<TourTask> tourTaskList = new ArrayList<>();

    public static void synchronize(Context pContext, Environment pEnvironment, TourBeans pTour, TourSyncCallback pCallback) {
        // The task holds the result of clone(), not pTour itself.
        TourTask tourTask = new TourTask(pTour.clone(), pCallback);
        tourTaskList.add(tourTask);
        checkAndExecuteTask(pContext, pEnvironment);
    }

    private static void checkAndExecuteTask(Context pContext, Environment pEnvironment) {
        // For example, with A running and B queued, adding C only appends it; B starts when A
        // ends, and C starts after B.
        if (tourTaskList.size() > 0) {
            if (!isTaskRunning) {
                // The head is not removed when it starts, so a second call while the flag is clear
                // would start the same task again.
                new Sync(pContext, pEnvironment, tourTaskList.get(0)).execute();
            }
        }
    }

    /**
     * Pairs one tour copy with its callback; after a successful save, mTour is replaced by the
     * tour returned from the server.
     */
    private static class TourTask {
        private TourBeans mTour;
        private TourSyncCallback mCallback;

        public TourTask(TourBeans pTour, TourSyncCallback pCallback) {
            mTour = pTour;
            mCallback = pCallback;
        }
        public TourBeans getmTour() {
            return mTour;
        }

        public TourSyncCallback getmCallback() {
            return mCallback;
        }

        public void setmTour(TourBeans pTour) {
            mTour = pTour;
        }

        public void setmCallback(TourSyncCallback pCallback) {
            mCallback = pCallback;
        }
    }

    private static class Sync extends PadAsyncTask<Void, Void, Void> {

        private TourTask mTourTask;

        public Sync(Context pContext, Environment pEnvironment, TourTask pTourTask) {
            super(pContext, pEnvironment);
            mTourTask = pTourTask;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is set before the background work, so requests arriving meanwhile only
            // queue.
            isTaskRunning = true;
        }

        @Override
        protected Void doIt(Void... args) throws DaoException, LoginException, UpdateException, ResetException {
            DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());

            Logger.log(LogLevel.INFO, getContext(), getEnvironment(), "Tentative de synchro de la tournée de " + dateFormat.format(mTourTask.getmTour().getBeginDate()) + " ("+mTourTask.getmTour().getId()+")", getClass(), "doIt");
            // A tour with neither a vehicle key nor any deposit is only logged, not sent, and doIt
            // returns normally without saving.
            if (mTourTask.getmTour().getVehiclePK() == null && mTourTask.getmTour().getDepositList().isEmpty()) {
                Logger.log(LogLevel.WARNING, getContext(), getEnvironment(), "Tentative de synchro d'une tournée sans véhicule et sans dépot ?", getClass(), "doit");
            } else {
                TourDaoImpl tourDao = new TourDaoImpl(getContext());
                // The task's tour is replaced by the object returned from save, so the broadcast,
                // the callback and the merges below use that version.
                mTourTask.setmTour(tourDao.save(getEnvironment(), mTourTask.getmTour()));
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void result) {
            super.onSuccessExecute(result);
            DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());
            Logger.log(LogLevel.INFO, getContext(), getEnvironment(), "Synchro réussi de la tournée de " + dateFormat.format(mTourTask.getmTour().getBeginDate()) + " ("+mTourTask.getmTour().getId()+")", getClass(), "onSuccessExecute");
            sendSynchronizedBroadcast(mTourTask.getmTour());
            if (mTourTask.getmCallback() != null) {
                mTourTask.getmCallback().success(mTourTask.getmTour());
            }
            // The finished task is removed before merging, so it is not merged into itself and
            // only the waiting tasks absorb the saved tour.
            tourTaskList.remove(mTourTask);
            Iterator<TourTask> it = tourTaskList.iterator();
            while(it.hasNext()) {
                TourTask tourTask = it.next();
                tourTask.getmTour().merge(mTourTask.getmTour());
            }
            // The flag is cleared only after the queue is updated, so the call below starts the
            // new head.
            isTaskRunning = false;
            checkAndExecuteTask(getContext(), getEnvironment());
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Void> pResult) {
            // Login, hour, update, reset and disable errors go to hooks that would leave the task at
            // the head of the queue: it is failed first, then the hook shows its dialog.
            if (pResult.isFail() && pResult.getType() != ERROR_TYPE.OTHER && pResult.getType() != ERROR_TYPE.RESOURCE_ACCESS) {
                onFailExecute(pResult.getError());
            }
            super.onPostExecute(pResult);
        }

        @Override
        protected void onFailExecute(Exception ex) {
            // Failure mirrors success without the merge: the failed tour is dropped from the queue
            // and is not retried here.
            super.onFailExecute(ex);
            DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());
            Logger.log(LogLevel.WARNING, getContext(), getEnvironment(), "Synchro échoué de la tournée de " + dateFormat.format(mTourTask.getmTour().getBeginDate()) + " / " + ex.getMessage() + " ("+mTourTask.getmTour().getId()+")", getClass(), "onFailExecute");
            sendSynchronizedBroadcastFailed(mTourTask.getmTour(), ex);
            if (mTourTask.getmCallback() != null) {
                mTourTask.getmCallback().fail(ex);
            }
            tourTaskList.remove(mTourTask);
            isTaskRunning = false;
            checkAndExecuteTask(getContext(), getEnvironment());
        }

        private void sendSynchronizedBroadcast(TourBeans pTour) {
            // Success and failure use the same action and data key, and receivers tell them apart
            // by the DataError extra, which is set only on failure. setPackage limits delivery to
            // this app's own package.
            Intent intent = new Intent("fr.raldario.thuitcoursier.activities.TourActivity.SynchronizeTour");
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("fr.raldario.thuitcoursier.activities.TourActivity.Data", pTour);
            getContext().sendBroadcast(intent);
        }

        private void sendSynchronizedBroadcastFailed(TourBeans pTour, Exception pException) {
            Intent intent = new Intent("fr.raldario.thuitcoursier.activities.TourActivity.SynchronizeTour");
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("fr.raldario.thuitcoursier.activities.TourActivity.Data", pTour);
            // Defaults to UNKNOWN. Later putExtra calls with the same key replace it with OFF_LINE
            // for a 404 answer or a connection failure.
            intent.putExtra("fr.raldario.thuitcoursier.activities.TourActivity.DataError", ThuitCoursierActivity.NotificationError.UNKNOWN);
            // For example, an HttpStatusCodeException with status 404 gives OFF_LINE, while a 500
            // status stays UNKNOWN.
            if (pException instanceof HttpStatusCodeException) {
                if (((HttpStatusCodeException)pException).getStatusCode() == HttpStatus.NOT_FOUND) {
                    intent.putExtra("fr.raldario.thuitcoursier.activities.TourActivity.DataError", ThuitCoursierActivity.NotificationError.OFF_LINE);
                }
            }
            if (pException instanceof ResourceAccessException) {
                /** Pb de connexion distant  */
                intent.putExtra("fr.raldario.thuitcoursier.activities.TourActivity.DataError", ThuitCoursierActivity.NotificationError.OFF_LINE);
            }
            getContext().sendBroadcast(intent);
        }
    }
}
