/*
 * Drives the login screen end to end under Robolectric against the labo server that LoginBase
 * provides. Each outcome is checked through the next started activity, a snackbar, stored rows or
 * preferences. Each test types credentials through connect and reads where the screen went with
 * next, so the tests share that flow rather than state. An online success comes first in the
 * offline and active-tour cases. The offline test also rewinds the last-error time in the app's
 * preferences, which ends a lock without waiting.
 */
package fr.raldario.thuitcoursier.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.VehicleBeans;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.LoginActivity;
import fr.raldario.thuitcoursier.activities.RacingActivity;
import fr.raldario.thuitcoursier.activities.TourActivity;
import fr.raldario.thuitcoursier.tour.TourService;

/** Jobs 1-3 of the login screen: online, offline, back into an active tour. */
public class LoginJobsTest extends LoginBase {

    /**
     * The preferences file is named after the app_name string, and it is where LoginActivity keeps
     * PREF_LAST_LOG_ERROR, which the offline test rewrites.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    @Test
    public void onlineLoginStoresReferenceDataRemembersTheDriverAndStartsJobs() throws Exception {
        connect("JDUPONT", "secret", labo.url());
        next(login, RacingActivity.class);
        assertEquals("101", env().getDriver().getServerPK());
        DatabaseHelper db = DatabaseHelper.getInstance(app, env());
        List<Long> counts = new ArrayList<>();
        for (Class<?> table : new Class<?>[] {ThuitParamsBeans.class, RacingBeans.class, VehicleBeans.class,
                ContenerBeans.class, EnterpriseBeans.class, CatalogBeans.class}) {
            // There is one countOf per table, in the array's order, so the expected list lines up
            // with the tables one to one.
            counts.add(db.getDao(table).countOf());
        }
        // The expected counts are one params row, three racings, two vehicles, three containers,
        // five enterprises and three catalog entries, as the labo serves them.
        assertEquals(List.of(1L, 3L, 2L, 3L, 5L, 3L), counts);
        // Exactly one unique work named TourService.TAG must exist after the login.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(TourService.TAG).get().size());
        // A fresh login screen shows the remembered login and labo URL, and the labo field is
        // locked once a login has succeeded.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("JDUPONT", ((TextView) again.findViewById(R.id.login_login)).getText().toString());
        assertEquals(labo.url(), ((TextView) again.findViewById(R.id.login_labo)).getText().toString());
        assertFalse(again.findViewById(R.id.login_labo).isEnabled());
    }

    @Test
    public void refusedLoginsKeepTheirMessages() throws Exception {
        // A path added to the labo URL points at no known laboratory.
        connect("JDUPONT", "secret", labo.url() + "/ailleurs");
        assertSnack(login, app.getString(R.string.login_error_unknow_laboratory));
        connect("JDUPONT", "secret", labo.url());
        next(login, RacingActivity.class);
        // After a first success, a user whose role is SECRETAIRE is still refused, and the message
        // names the role.
        connect("ASECR", "secret", labo.url());
        assertSnack(login, app.getString(R.string.login_error_unknown_role, "SECRETAIRE"));
        // Three wrong passwords each give the generic credentials error.
        for (int i = 0; i < 3; i++) {
            connect("JDUPONT", "faux", labo.url());
            assertSnack(login, app.getString(R.string.login_error_info_connexion));
        }
        connect("JDUPONT", "secret", labo.url());
        // The fourth try is refused even with the right password, because three failures lock the
        // login. The message gets 5 as its argument, and no screen is started.
        assertSnack(login, app.getString(R.string.login_error_lock_connexion, 5));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineLoginNeedsAFirstOnlineOneAndLocksAfterTooManyFailures() throws Exception {
        // With no network and no earlier online login, there is nothing stored to check the
        // credentials against.
        network(false);
        connect("JDUPONT", "secret", labo.url());
        assertSnack(login, app.getString(R.string.login_error_need_connexion));
        network(true);
        connect("JDUPONT", "secret", labo.url());
        next(login, RacingActivity.class);
        // Once one online login has stored the driver, the same credentials pass offline and
        // driver 101 is restored.
        network(false);
        connect("JDUPONT", "secret", labo.url());
        next(login, RacingActivity.class);
        assertEquals("101", env().getDriver().getServerPK());
        for (int i = 1; i <= 3; i++) {
            connect("JDUPONT", "faux", labo.url());
            assertSnack(login, app.getString(R.string.login_error_info_connexion));
            // The connect button stays enabled after failures 1 and 2 and is disabled by the
            // third, since i < 3 is false only when i is 3.
            assertEquals(i < 3, login.findViewById(R.id.login_connect).isEnabled());
        }
        connect("JDUPONT", "secret", labo.url());
        Button button = login.findViewById(R.id.login_connect);
        assertFalse(button.isEnabled());
        // While locked, the button text shows a two-digit countdown such as "Connexion bloquée
        // (04:59)", and the right password starts nothing.
        assertTrue(button.getText().toString(), button.getText().toString().matches("Connexion bloquée \\(\\d\\d:\\d\\d\\)"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // Backdating the last error by five minutes and one second (5 × 60000 + 1000 ms) ends the
        // lock, so the next right login goes through.
        prefs().edit().putLong(LoginActivity.PREF_LAST_LOG_ERROR, System.currentTimeMillis() - 5 * 60000 - 1000).apply();
        connect("JDUPONT", "secret", labo.url());
        next(login, RacingActivity.class);
    }

    @Test
    public void aLoginLeftWhileItRunsLeavesNoSpinnerOnReturn() throws Exception {
        // The screen is built and filled by hand rather than through connect, so the test can stop
        // it between the click and the answer.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((TextView) screen.get().findViewById(R.id.login_login)).setText("JDUPONT");
        ((TextView) screen.get().findViewById(R.id.login_password)).setText("secret");
        ((TextView) screen.get().findViewById(R.id.login_labo)).setText(labo.url());
        screen.get().findViewById(R.id.login_connect).performClick();
        // Stopping before the answer arrives is the case under test: the result lands while the
        // screen is not in front.
        screen.pause().stop();
        // drain() is called while the screen is stopped, before it is started again.
        drain();
        // On return, the screen still moves on to the racing list.
        next(screen.start().resume().get(), RacingActivity.class);
        // The latest dialog, the one shown while the login ran, must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginWithAnActiveTourGoesBackToIt() throws Exception {
        // Opens a tour on the Navette relais racing, which leaves the racing list finishing.
        RacingActivity racing = racings();
        row(racing, R.id.racing_list, R.id.row_racing_name, "Navette relais").performClick();
        // next returns the intent that RacingActivity started, and building TourActivity from it
        // opens the tour as the app would.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, next(racing, TourActivity.class)).setup().get();
        assertTrue(racing.isFinishing());
        // Logging in again with that tour still open skips the racing list.
        connect("JDUPONT", "secret", labo.url());
        // The tour carried in EXTRA_TOUR is the one on racing 602, and it is already saved, since
        // its id is positive.
        TourBeans active = (TourBeans) next(login, TourActivity.class).getSerializableExtra(TourActivity.EXTRA_TOUR);
        assertEquals("602", active.getRacingPK());
        assertTrue(active.getId() > 0);
    }
}
