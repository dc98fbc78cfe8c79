/*
 * A background WorkManager worker pushes the current driver's unsynchronized tours to the server,
 * then the driver record if it is flagged unsynchronized, and finally uploads the log file. Tours
 * are chained one at a time. The first is sent directly, and each success or failure callback
 * sends the next one from a shared iterator until the list runs out. The tour sends are handed to
 * TourSync rather than awaited here.
 */
package fr.raldario.thuitcoursier.tour;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.sql.DriverDaoImpl;
import fr.raldario.thuit_core.dao.sql.TourDaoImpl;
import fr.raldario.thuitcoursier.ThuitCoursierApplication;
import fr.raldario.thuitcoursier.environment.Environment;

import java.util.List;
import java.util.ListIterator;

/**
 * Description : Service de synchronisation des tournées par API REST
 */
public class TourService extends Worker {

    public static final String TAG = "job_tour_tag";

    public TourService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Without the application subclass, or with no environment, nothing is synchronized and
        // the work still reports success.
        if(getApplicationContext() instanceof ThuitCoursierApplication) {
            Environment environment = ((ThuitCoursierApplication) getApplicationContext()).getEnvironment();

            if (environment != null) {
                Logger.log(LogLevel.DEBUG, getApplicationContext(), environment, "Synchronisation automatique executée", getClass(), "onRunJob");
                synchronizeTours(environment);
                synchronizeUser(environment);
                Logger.uploadLogFile(getApplicationContext(), environment);
            }
        }
        // The result is success even when a sync fails, so WorkManager does not retry this run.
        return Result.success();
    }

    /**
     * Synchronisation des tournées non synchronisées
     */
    private synchronized void synchronizeTours(final Environment pEnvironment) {
        TourDaoImpl tourDao = new TourDaoImpl(getApplicationContext());
        // Only tours of the driver held by the environment are fetched, so getDriver() must not be
        // null here.
        final List<TourBeans> tourList = tourDao.findUnsynchronized(pEnvironment, pEnvironment.getDriver().getServerPK());

        // The callback below shares this iterator, and each callback advances it by one tour.
        final ListIterator<TourBeans> it = tourList.listIterator();

        // mise en place du callback pour la liste de synchro
        TourSyncCallback callback = new TourSyncCallback() {
            @Override
            public void success(TourBeans pTourBeans) {
                if (it.hasNext()) {
                    synchronizeTour(pEnvironment, it.next(), this);
                }
            }
            @Override
            public void fail(Exception e) {
                if (it.hasNext()) {
                    synchronizeTour(pEnvironment, it.next(), this);
                }
            }
        };

        // démarrage de la synchro - la récursivité est active au travers du callback
        if (it.hasNext()) {
            synchronizeTour(pEnvironment, it.next(), callback);
            it.remove();
        }
    }

    private synchronized void synchronizeTour(final Environment pEnvironment, TourBeans pTour, TourSyncCallback pCallback) {
        TourSync.synchronize(getApplicationContext(), pEnvironment, pTour, pCallback);
    }

    private synchronized void synchronizeUser(final Environment pEnvironment) {
        DriverDaoImpl userSqlDao = new DriverDaoImpl(getApplicationContext());
        DriverBeans userBeans = userSqlDao.findByServerPK(pEnvironment, pEnvironment.getDriver().getServerPK());
        // The driver is sent only when its local copy exists and is flagged unsynchronized. Any
        // error from the REST update is swallowed and the method simply ends.
        if (userBeans != null && !userBeans.isSync()) {
            try {
                fr.raldario.thuit_core.dao.rest.DriverDaoImpl userRestDao = new fr.raldario.thuit_core.dao.rest.DriverDaoImpl(getApplicationContext());
                userRestDao.update(pEnvironment, userBeans);
            } catch (Exception e) {
                return;
            }
        }
    }
}
