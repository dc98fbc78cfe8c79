package fr.raldario.thuitcoursier.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.raldario.testing.Labo;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.ThuitCoursierApplication;
import fr.raldario.thuitcoursier.activities.LoginActivity;
import fr.raldario.thuitcoursier.activities.RacingActivity;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.tour.TourSync;

/** Logs a driver in through LoginActivity against the stand-in labo server, as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginBase {

    @Rule
    public final Labo labo = new Labo();

    protected final ThuitCoursierApplication app = (ThuitCoursierApplication) RuntimeEnvironment.getApplication();

    /** The login screen of the last attempt, left under the screens it opened. */
    protected LoginActivity login;

    /** Resets what survives between tests in this JVM: TourSync's queue and WorkManager's instance. */
    @Before
    public void resetStatics() throws Exception {
        set(TourSync.class, "isTaskRunning", false);
        ((List<?>) field(TourSync.class, "tourTaskList").get(null)).clear();
        WorkManagerImpl.setDelegate(null);
        set(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    /** Types login, password and labo on a new login screen, taps connect and waits for the login task. */
    protected LoginActivity connect(String mnemonic, String password, String laboUrl) throws Exception {
        System.err.println("T0 " + System.currentTimeMillis());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_login)).setText(mnemonic);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.login_labo)).setText(laboUrl);
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.login_connect).performClick();
        System.err.println("T1 " + System.currentTimeMillis());
        Dialog progress = ShadowDialog.getLatestDialog();
        if (progress != before) {
            Labo.waitFor(() -> !progress.isShowing());
        }
        System.err.println("T2 " + System.currentTimeMillis());
        return login;
    }

    /** Logs JDUPONT in and opens the racing list it leads to, once its first refresh is done. */
    protected RacingActivity racings() throws Exception {
        connect("JDUPONT", "secret", labo.url());
        RacingActivity racing = Robolectric.buildActivity(RacingActivity.class, next(login, RacingActivity.class)).setup().get();
        idleTasks();
        return racing;
    }

    protected Environment env() {
        return app.getEnvironment();
    }

    /** The next activity pActivity started, checked to be of class pClass. */
    protected static Intent next(Activity pActivity, Class<?> pClass) {
        Intent intent = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(pClass.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Lets the AsyncTasks in flight end (a little wall time, looper idled). */
    protected static void idleTasks() throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        Labo.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The texts of the snackbars shown on the activity. */
    protected static List<String> snacks(Activity pActivity) {
        List<String> texts = new ArrayList<>();
        collect(pActivity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View pView, List<String> pTexts) {
        if (pView.getId() == R.id.snackbar_text) {
            pTexts.add(((TextView) pView).getText().toString());
        }
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                collect(((ViewGroup) pView).getChildAt(i), pTexts);
            }
        }
    }

    protected static Field field(Class<?> pClass, String pName) throws Exception {
        Field f = pClass.getDeclaredField(pName);
        f.setAccessible(true);
        return f;
    }

    protected static void set(Class<?> pClass, String pName, Object pValue) throws Exception {
        field(pClass, pName).set(null, pValue);
    }
}
