package fr.raldario.thuitcoursier.tour;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuitcoursier.environment.Environment;

import java.util.concurrent.TimeUnit;

/**
 * Description : Planification des tâches de fond de l'application
 */
public class Services {

    /**
     * Interval of the tour synchronisation, the shortest WorkManager allows for periodic work.
     */
    private static final long TOUR_JOB_INTERVAL_MINUTES = 15L;

    private Services() {
    }

    /**
     * Schedules TourService as unique periodic work named TourService.TAG, run only with a network.
     * A job already scheduled by an earlier login is kept: TourService reads the session
     * environment from the application each time it runs.
     */
    public static void startJobs(Context context, Environment environment) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest tourRequest = new PeriodicWorkRequest.Builder(TourService.class,
                TOUR_JOB_INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(TourService.TAG)
                .build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(TourService.TAG,
                ExistingPeriodicWorkPolicy.KEEP, tourRequest);

        Logger.log(LogLevel.DEBUG, context, environment, "Planification de la synchronisation des tournées", Services.class, "startJobs");
    }
}
