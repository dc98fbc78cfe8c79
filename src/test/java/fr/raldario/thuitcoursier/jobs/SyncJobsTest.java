/*
 * Tests sending finished tours to the labo: by hand from the synchronize screen, through the
 * TourService worker, and when the labo refuses or cannot be reached. tour writes a tour with one
 * ended deposit straight into the local database. That is what makes the racing list offer its
 * sync menu item, and synchronize opens the synchronize screen from that item. Results are read
 * from the labo's state, from each row's deposit colour, and from the ACTION_SYNCHRONIZE_TOUR
 * broadcasts. A row's colour goes from white to green once its tour is sent.
 */
package fr.raldario.thuitcoursier.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.testing.Labo;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuit_core.dao.sql.TourDaoImpl;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.RacingActivity;
import fr.raldario.thuitcoursier.activities.SynchronizeActivity;
import fr.raldario.thuitcoursier.activities.ThuitCoursierActivity;
import fr.raldario.thuitcoursier.tour.TourDepositFactory;
import fr.raldario.thuitcoursier.tour.TourFactory;
import fr.raldario.thuitcoursier.tour.TourService;

/** Jobs 7-9: sending the tours that wait, by hand, in the background, and when the server is away. */
public class SyncJobsTest extends LoginBase {

    /** A tour on that racing with one ended deposit, saved as TourActivity saves it, not synced yet. */
    private TourBeans tour(String pRacingPK, String pDepositPK) throws Exception {
        // The racing, the deposit's enterprise and the driver are looked up by their server keys
        // in the local rows stored at login.
        TourBeans tour = TourFactory.create(app, env(), new RacingDaoImpl(app).findByServerPK(env(), pRacingPK), env().getDriver());
        TourDepositBeans deposit = TourDepositFactory.create(app, env(), tour, new EnterpriseDaoImpl(app).findByServerPK(env(), pDepositPK), 1, null);
        // The end date marks the deposit as ended.
        deposit.setEndDate(new Date());
        tour.getDepositList().add(deposit);
        // The saved tour is returned, so callers can read its begin date, or change it and save it
        // again.
        return new TourDaoImpl(app).save(env(), tour);
    }

    private SynchronizeActivity synchronize(RacingActivity pRacing) {
        // The sync item must be visible before it is tapped.
        assertTrue(menu(pRacing, R.id.action_sync).isVisible());
        pRacing.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        // The intent the racing list started is used to build the screen, as the app would.
        return Robolectric.buildActivity(SynchronizeActivity.class, next(pRacing, SynchronizeActivity.class)).setup().get();
    }

    /** The background colour of each tour's first deposit. */
    private static List<Integer> colours(SynchronizeActivity pSync) {
        List<Integer> colours = new ArrayList<>();
        for (View row : rows(pSync, R.id.synchronize_list)) {
            // Reads the ColorDrawable behind the first child of each row's deposit container.
            colours.add(((ColorDrawable) ((ViewGroup) row.findViewById(R.id.row_synchronize_deposits)).getChildAt(0).getBackground()).getColor());
        }
        return colours;
    }

    @Test
    public void synchronizeSendsTheWaitingToursOneByOneAndEmptiesTheMenu() throws Exception {
        RacingActivity racing = racings();
        // No tour waits yet, so the sync item is hidden.
        assertFalse(menu(racing, R.id.action_sync).isVisible());
        Date begin = tour("601", "302").getBeginDate();
        tour("603", "305");
        SynchronizeActivity sync = synchronize(racing);
        assertEquals(List.of("Tournée Nord", "Tournée Sud"), column(sync, R.id.synchronize_list, R.id.row_synchronize_racing));
        assertEquals(List.of("Clinique du Parc", "EHPAD Les Tilleuls"), column(sync, R.id.synchronize_list, R.id.row_synchronize_deposit_name));
        // The first row's hour is the first tour's begin date in the device's time format, placed
        // inside the synchronize_label_hour text.
        String hour = app.getString(R.string.synchronize_label_hour, android.text.format.DateFormat.getTimeFormat(app).format(begin));
        assertEquals(hour, column(sync, R.id.synchronize_list, R.id.row_synchronize_hours).get(0));
        int white = ContextCompat.getColor(app, android.R.color.white), green = ContextCompat.getColor(app, android.R.color.holo_green_light);
        // Both tours start white, unsent.
        assertEquals(List.of(white, white), colours(sync));
        sync.findViewById(R.id.synchronize_sync).performClick();
        // After the tap each row turns green, and the labo then holds two tours.
        Labo.waitFor(() -> colours(sync).equals(List.of(green, green)));
        assertEquals(2, labo.state().path("tours").size());
        // With nothing left to send, the sync item is hidden again.
        assertFalse(menu(racing, R.id.action_sync).isVisible());
        // started with no tours, the screen takes a tap on sync and a rotation
        ActivityController<SynchronizeActivity> none = Robolectric.buildActivity(SynchronizeActivity.class, SynchronizeActivity.newInstance(app, null)).setup();
        // With no tours, the tap starts no animation, and a rotation still shows an empty list.
        none.get().findViewById(R.id.synchronize_sync).performClick();
        assertNull(none.get().findViewById(R.id.synchronize_sync).getAnimation());
        assertEquals(0, rows(none.recreate().get(), R.id.synchronize_list).size());
    }

    @Test
    public void backgroundWorkerSendsWaitingToursTheUnsyncedDriverAndTheLog() throws Exception {
        RacingActivity racing = racings();
        // Adds a waiting tour on racing 602.
        tour("602", "304");
        driver(d -> d.put("disabled", true)); // the filter's change cannot reach the server: the driver stays unsynced
        filter(racing, "Navette relais");
        driver(d -> d.put("disabled", false));
        // The labo has none of the filter's keys yet, so only the worker can send them.
        assertEquals(0, labo.find("drivers", "101").path("keys").size());
        // The worker is built by hand with the TourService tag, and Runnable::run makes its task
        // executor run tasks inline.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(TourService.TAG),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        // doWork runs on its own thread while Labo.waitFor polls on this one.
        Future<ListenableWorker.Result> result = Executors.newSingleThreadExecutor().submit(new TourService(app, parameters)::doWork);
        Labo.waitFor(() -> result.isDone() && !menu(racing, R.id.action_sync).isVisible());
        // The worker succeeds, the tour on 602 reaches the labo, and the driver's two filter keys
        // follow.
        assertEquals(ListenableWorker.Result.success(), result.get());
        assertEquals("602", labo.state().path("tours").get(0).path("racingPK").asText());
        assertEquals(2, labo.find("drivers", "101").path("keys").size());
        // The worker also sends a log entry that names the automatic synchronisation.
        assertTrue(labo.state().path("logs").get(0).path("text").asText().contains("Synchronisation automatique"));
    }

    @Test
    public void syncBroadcastTellsOffLineAndNoErrorStallsTheQueue() throws Exception {
        RacingActivity racing = racings();
        List<Object> errors = new ArrayList<>();
        // Collects the error extra of every sync broadcast; a null extra stands for a send without
        // error.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getSerializableExtra(ThuitCoursierActivity.NOTIFICATION_DATA_ERROR));
            }
        }, new IntentFilter(ThuitCoursierActivity.ACTION_SYNCHRONIZE_TOUR), ContextCompat.RECEIVER_NOT_EXPORTED);
        // a tour the server no longer knows (404), then a password changed there (401), then no server at all
        TourBeans gone = tour("601", "302");
        // Gives the tour a serverPK the labo does not know, and saves it so the sync sends it.
        gone.setServerPK("999");
        new TourDaoImpl(app).save(env(), gone);
        tour("603", "305");
        SynchronizeActivity sync = synchronize(racing);
        View button = sync.findViewById(R.id.synchronize_sync);
        // The first tap is made with the server password changed.
        driver(d -> d.put("password", "nouveau"));
        button.performClick();
        // The button's animation is cleared when a run ends, so each tap waits for the previous
        // run.
        Labo.waitFor(() -> button.getAnimation() == null);
        // The second tap is made with the password back.
        driver(d -> d.put("password", "secret"));
        button.performClick();
        Labo.waitFor(() -> button.getAnimation() == null);
        int port;
        // Port 0 asks the system for a free loopback port, and closing the socket at the end of
        // the try leaves no server there.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The third tap then reaches no server.
        env().setLabo("http://127.0.0.1:" + port);
        button.performClick();
        Labo.waitFor(() -> button.getAnimation() == null);
        ThuitCoursierActivity.NotificationError unknown = ThuitCoursierActivity.NotificationError.UNKNOWN, offLine = ThuitCoursierActivity.NotificationError.OFF_LINE;
        // The three taps give six broadcasts, with nulls mapped to "ok". Failures are reported as
        // UNKNOWN or OFF_LINE, and sends still succeed after them, so no error halts the queue.
        assertEquals(List.of(unknown, unknown, offLine, "ok", offLine, "ok"), errors.stream().map(e -> e == null ? "ok" : e).toList());
        // the password typed again after the 401, with no server to reach, tells there is no network
        AlertDialog relogin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) relogin.findViewById(R.id.dialog_login_password)).setText("secret");
        // The reconnect dialog from the 401 is still there, and confirming it with the server gone
        // ends in the no-network toast.
        relogin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Labo.waitFor(() -> app.getString(R.string._error_no_network).equals(ShadowToast.getTextOfLatestToast()));
    }
}
