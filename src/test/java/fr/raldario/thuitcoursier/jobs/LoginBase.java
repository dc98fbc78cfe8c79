package fr.raldario.thuitcoursier.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fr.raldario.testing.Labo;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.ThuitCoursierApplication;
import fr.raldario.thuitcoursier.activities.LoginActivity;
import fr.raldario.thuitcoursier.activities.RacingActivity;
import fr.raldario.thuitcoursier.activities.RacingFilterActivty;
import fr.raldario.thuitcoursier.environment.Environment;

/** Logs a driver in through LoginActivity against the stand-in labo server, as a user does, plus screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginBase {

    @Rule
    public final Labo labo = new Labo();

    protected final ThuitCoursierApplication app = (ThuitCoursierApplication) RuntimeEnvironment.getApplication();

    /** The login screen of the last attempt, left under the screens it opened. */
    protected LoginActivity login;

    private final NetworkInfo mNetwork = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();


    /** Types login, password and labo on a new login screen, taps connect and waits for the login and what it queued. */
    protected LoginActivity connect(String mnemonic, String password, String laboUrl) throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_login)).setText(mnemonic);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.login_labo)).setText(laboUrl);
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.login_connect).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        if (progress != before) {
            Labo.waitFor(() -> !progress.isShowing());
        }
        drain();
        return login;
    }

    /** JDUPONT logged in online, on the racing list it leads to, its first refresh done. */
    protected RacingActivity racings() throws Exception {
        connect("JDUPONT", "secret", labo.url());
        RacingActivity racing = Robolectric.buildActivity(RacingActivity.class, next(login, RacingActivity.class)).setup().get();
        drain();
        return racing;
    }

    /** Changes JDUPONT's record (serverPK 101) in the server's state. */
    protected void driver(Consumer<ObjectNode> pChange) throws Exception {
        labo.change(s -> s.withArray("drivers").forEach(d -> {
            if (d.path("serverPK").asText().equals("101")) {
                pChange.accept((ObjectNode) d);
            }
        }));
    }

    protected Environment env() {
        return app.getEnvironment();
    }

    protected void network(boolean pOn) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(pOn ? mNetwork : null);
    }

    /** The next activity pActivity started, checked to be of class pClass. */
    protected static Intent next(Activity pActivity, Class<?> pClass) {
        Intent intent = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(pClass.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the racing filter, taps racings (by name) or menu items, leaves with Back and hands the result to the list. */
    protected void filter(RacingActivity pRacing, String... pTaps) throws Exception {
        pRacing.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        ShadowActivity.IntentForResult started = shadowOf(pRacing).getNextStartedActivityForResult();
        RacingFilterActivty filter = Robolectric.buildActivity(RacingFilterActivty.class, started.intent).setup().get();
        for (String tap : pTaps) {
            if (tap.startsWith("action_")) {
                filter.onOptionsItemSelected(new RoboMenuItem(tap.equals("action_all") ? R.id.action_all : R.id.action_none));
            } else {
                row(filter, R.id.racing_filter_list, R.id.row_racing_filter_name, tap).performClick();
            }
        }
        filter.onBackPressed();
        assertTrue(filter.isFinishing());
        shadowOf(pRacing).receiveResult(started.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        drain();
    }

    /** Waits for the AsyncTasks queued so far (they run one by one) and their results on the main looper. */
    protected static void drain() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        Labo.waitFor(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu item as the activity's onCreateOptionsMenu leaves it. */
    protected static MenuItem menu(Activity pActivity, int pId) {
        RoboMenu menu = new RoboMenu(pActivity);
        pActivity.onCreateOptionsMenu(menu);
        return menu.findItem(pId);
    }

    /**
     * Runs the main looper's clock on until a snackbar with that text shows on the activity. The
     * app shows one snackbar at a time, so the clock runs 100 ms a round to let an earlier one
     * (2.75 s long) go within the rounds a loaded machine gets.
     */
    protected static void assertSnack(Activity pActivity, String pText) throws InterruptedException {
        // Work still running off the main thread gets up to 20 s of real time, on a loaded machine too.
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end && !texts(pActivity.getWindow().getDecorView(), R.id.snackbar_text).contains(pText)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(pText + " in " + texts(pActivity.getWindow().getDecorView(), R.id.snackbar_text),
                texts(pActivity.getWindow().getDecorView(), R.id.snackbar_text).contains(pText));
    }

    /** The texts of the views with that id under pView, in order. */
    protected static List<String> texts(View pView, int pId) {
        List<String> texts = new ArrayList<>();
        if (pView.getId() == pId) {
            texts.add(((TextView) pView).getText().toString());
        }
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) pView).getChildAt(i), pId));
        }
        return texts;
    }

    /** The rows of a list, laid out on a phone-sized screen. */
    protected static List<View> rows(Activity pActivity, int pListId) {
        RecyclerView list = pActivity.findViewById(pListId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The row of a list whose view pId shows pText. */
    protected static View row(Activity pActivity, int pListId, int pId, String pText) {
        return rows(pActivity, pListId).stream().filter(r -> texts(r, pId).contains(pText)).findFirst().get();
    }

    /** The texts of the views with that id in the rows of a list. */
    protected static List<String> column(Activity pActivity, int pListId, int pId) {
        List<String> texts = new ArrayList<>();
        rows(pActivity, pListId).forEach(row -> texts.addAll(texts(row, pId)));
        return texts;
    }
}
