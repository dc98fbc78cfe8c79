/*
 * Base activity for the tour screens. It keeps the current Environment across recreation by saving
 * it in the instance state and writing it back to the application object. While the activity is
 * resumed, it stores a foreground flag in the default shared preferences and listens for the
 * in-app tour synchronization broadcast. Each broadcast is routed to onTourReceive, to
 * onHttpStatusOffLine or to a red error snackbar; subclasses override the first two. Registration
 * in onResume and unregistration in onPause must stay paired.
 */
package fr.raldario.thuitcoursier.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.ThuitCoursierApplication;
import fr.raldario.thuitcoursier.environment.Environment;

public class ThuitCoursierActivity extends AppCompatActivity {

    /**
     * Bundle key under which mEnvironment is saved and restored across activity recreation.
     */
    private static final String EXTRA_ENVIRONMENT =
            "fr.raldario.thuitcoursier.activities.ThuitCoursierActivity.environment";

    /**
     * Action of broadcasts that carry either a synchronized tour or a sync error; they are
     * received only between onResume and onPause.
     */
    public static final String ACTION_SYNCHRONIZE_TOUR = "fr.raldario.thuitcoursier.activities.TourActivity.SynchronizeTour";
    public static final String NOTIFICATION_DATA = "fr.raldario.thuitcoursier.activities.TourActivity.Data";
    public static final String NOTIFICATION_DATA_ERROR = "fr.raldario.thuitcoursier.activities.TourActivity.DataError";

    /**
     * Environment used by subclasses for DAO lookups; it is set in onCreate, so subclasses must
     * call super.onCreate before using it.
     */
    protected Environment mEnvironment;

    /**
     * An error takes precedence over a tour when both extras are present. OFF_LINE goes to the
     * offline hook, and any other error shows the generic sync error. A broadcast with no extras,
     * or with neither value, is ignored.
     */
    protected BroadcastReceiver mTourReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                TourBeans tour = (TourBeans) bundle.getSerializable(NOTIFICATION_DATA);
                NotificationError error = (NotificationError) bundle.getSerializable(NOTIFICATION_DATA_ERROR);
                if (error != null) {
                    if (error.equals(NotificationError.OFF_LINE)) {
                        ThuitCoursierActivity.this.onHttpStatusOffLine();
                    } else {
                        showError(getString(R.string.tour_error_sync));
                    }
                } else if (tour != null) {
                    ThuitCoursierActivity.this.onTourReceive(tour);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved environment wins and is pushed back to the application, so the
        // activity and the application hold the same instance.
        if (savedInstanceState != null) {
            mEnvironment = (Environment) savedInstanceState.getSerializable(EXTRA_ENVIRONMENT);
            ((ThuitCoursierApplication) getApplication()).setEnvironment(mEnvironment);
        } else {
            // On a fresh start the environment comes from the application.
            mEnvironment = ((ThuitCoursierApplication) getApplication()).getEnvironment();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_ENVIRONMENT, mEnvironment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe = sp.edit();
        // Read back by isInForeground from any context; apply writes asynchronously, so a read
        // right after may briefly see the old value.
        spe.putBoolean("isInForeground", true);
        spe.apply();


        // Not exported, so other apps cannot deliver this action to the receiver.
        ContextCompat.registerReceiver(this, mTourReceiver, new IntentFilter(ACTION_SYNCHRONIZE_TOUR),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("isInForeground", false);
        spe.apply();

        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mTourReceiver);
    }

    /**
     * Returns false when the key was never written, that is, before any activity of this type has
     * resumed.
     */
    public static boolean isInForeground(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getBoolean("isInForeground",false);
    }

    /**
     * By default this only shows a success snackbar; overriding it replaces that message.
     */
    protected void onTourReceive(TourBeans tour) {
        showSuccess(getString(R.string.tour_synchronized));
    }

    /**
     * Empty by default, so offline errors pass silently unless a subclass overrides this.
     */
    protected void onHttpStatusOffLine() {
    }

    private void showSuccess(String msg) {
        showSnackbar(msg, getResources().getColor(R.color.success));
    }

    protected void showError(String msg) {
        showSnackbar(msg, Color.RED);
    }

    /**
     * Anchored on the content root. The message text and the action text are forced to white so
     * they stay readable on the chosen background.
     */
    protected void showSnackbar(String msg, int backgroundColor) {
        Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(backgroundColor);

        snackbar.setActionTextColor(Color.WHITE);
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Error kinds sent under NOTIFICATION_DATA_ERROR; only OFF_LINE has its own handling, and
     * every other value shows the generic sync error.
     */
    public enum NotificationError {
        UNKNOWN,
        OFF_LINE
    }
}
