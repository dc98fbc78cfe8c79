package fr.raldario.thuitcoursier;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.thuitcoursier.environment.Environment;

/**
 * Application of the courier app. It keeps the session environment, set by LoginActivity once
 * the driver is logged in and read back by every screen and by TourService.
 */
public class ThuitCoursierApplication extends Application {

    /**
     * Null until a login succeeds.
     */
    private Environment mEnvironment;

    @Override
    public void onCreate() {
        super.onCreate();

        // Statics read by LoginActivity to build the session environment.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Environment.VERSION_NAME = packageInfo.versionName;
            Environment.VERSION_CODE = (int) PackageInfoCompat.getLongVersionCode(packageInfo);
            Environment.VERSION_DISPLAY = packageInfo.versionName + " (" + Environment.VERSION_CODE + ")";
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Format with one %s, replaced by the labo when it is not a host name (Environment.getUrl).
        Environment.URL = getString(R.string.environment_url);
        Environment.DEBUG = false;

        // No manifest merger registers WorkManager's own initializer, so it is set up here, once
        // per process.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }

    public void setEnvironment(Environment environment) {
        mEnvironment = environment;
    }
}
