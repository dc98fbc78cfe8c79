/*
 * Drives one tour at a time through TourActivity by feeding it QR and bar codes, then checks both
 * the texts on screen and the labo server's state. Uploads run in the background, so server checks
 * poll with Labo.waitFor or await. Each test starts with startTour from TourBase, which sets tour
 * and controller. The helpers here open the deposit history from a parcelled intent, scroll the
 * bag list in a short viewport and read the next started activity. One test sets a UTC default
 * time zone, and restoreZone puts back the zone read when the test instance was built.
 */
package fr.raldario.thuitcoursier.tour;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import fr.raldario.testing.Labo;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.InformationActivity;
import fr.raldario.thuitcoursier.activities.RacingActivity;
import fr.raldario.thuitcoursier.activities.TourActivity;
import fr.raldario.thuitcoursier.activities.TourDepositHistoricActivity;
import fr.raldario.thuitcoursier.activities.TourHistoricActivity;
import fr.raldario.thuitcoursier.activities.adapter.BagAdapter;

/** A tour from its start to its end, through TourActivity and the screens it opens. */
public class TourJobsTest extends TourBase {

    /**
     * Read when the instance is built, before any test changes it; JUnit builds one instance per
     * test method, so each test restores its own starting zone.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Without this, the UTC default set by the information test would carry over into later
        // tests run in the same JVM.
        TimeZone.setDefault(mZone);
    }

    private JsonNode serverTour() {
        // Jackson's path never throws on a missing key: an absent tour gives a missing node, whose
        // asText is empty and whose size is 0, so polls just keep waiting.
        return labo.state().path("tours").path(0);
    }

    @Test
    public void startsATourRejectsBadCodesAndAsksAboutAWrongFirstDeposit() throws Exception {
        startTour();
        assertEquals("Tournée Nord", tour.getTitle().toString());
        assertEquals("Aucun dépôt en cours | Aucun contenant | 0 sacs", state());

        // Each of these four scans only shows a snackbar: an unreadable code, an unknown deposit,
        // an unknown bag type, and a bar code before any deposit; the screen stays open.
        qr("XYZ");
        assertSnack(tour, "Code illisible : XYZ");
        qr("DEP:999;");
        assertSnack(tour, "Dépôt inconnu : 999");
        qr("SAC:S1;TYP:-70109;");
        assertSnack(tour, "Type de sac inconnu : -70109");
        bar("B1");
        assertSnack(tour, "Scannez d'abord le QR code du dépôt");
        assertFalse(tour.isFinishing());

        // 303 is the racing's second stop: the courier first says no, then keeps it.
        qr("DEP:303;");
        // Refusing the out-of-order stop leaves no deposit current, so the same code can be
        // scanned again.
        answer(BUTTON_NEGATIVE);
        assertEquals("Aucun dépôt en cours | Aucun contenant | 0 sacs", state());
        qr("DEP:303;");
        // Accepting makes 303 current; only the start of the text is fixed, and the full state is
        // the failure message.
        answer(BUTTON_POSITIVE);
        assertTrue(state(), state().startsWith("Dépôt : Cabinet Pasteur | Aucun contenant | Dépôt : 0 sacs"));
        // The deposit reaches the server asynchronously, so this polls until the first server
        // deposit is 303.
        Labo.waitFor(() -> "303".equals(serverTour().path("depositList").path(0).path("depositPK").asText()));
        assertEquals("601", serverTour().path("racingPK").asText());
    }

    @Test
    public void countsTheBagsOfAContenerUpTo999PerType() throws Exception {
        startTour();
        // 302 is the first stop, so no confirmation dialog should be showing afterwards.
        qr("DEP:302;");
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The bar code CONT-001 becomes the current contener, and the bags scanned next are
        // counted under it.
        bar("CONT-001");
        RecyclerView bags = tour.findViewById(R.id.tour_bag_list);
        // One QR code can list several SAC entries, and the TYP that ends it types all of them,
        // here A1 and A2.
        qr("SAC:A1;SAC:A2;TYP:-70101;");
        // Scrolled on a small screen, the rows come back bound to other types.
        scroll(bags, 10000);
        // Adding R1 while the rows are scrolled checks that counts land on the right type even
        // though the visible rows were rebound.
        qr("SAC:R1;TYP:-70102;");
        scroll(bags, -10000);
        bar("B1");
        // The 4 bags are A1, A2, R1 and B1, though B1 shows in no per-type row below.
        assertEquals("Dépôt : Clinique du Parc | Contenant : CONT-001 | Dépôt : 4 sacs, tournée : 4 sacs", state());
        assertEquals(List.of("Sac ambiant", "2"), texts(row(bags, "Sac ambiant")));
        assertEquals(List.of("Sac réfrigéré", "1"), texts(row(bags, "Sac réfrigéré")));
        assertEquals(List.of("Sac congelé", "0"), texts(row(bags, "Sac congelé")));
        // The adapter keeps an entry for each type, with 0 for a type no bag has.
        assertEquals(Map.of(-70101L, 2, -70102L, 1, -70103L, 0), ((BagAdapter) bags.getAdapter()).getBagNumbers());

        // 998 more bags of the first type take it from 2 to 1000.
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 998; i++) {
            many.append("SAC:C").append(i).append(';');
        }
        qr(many.append("TYP:-70101;").toString());
        // The row stops at 999, although 1000 bags of this type were scanned.
        assertEquals(List.of("Sac ambiant", "999"), texts(row(bags, "Sac ambiant")));
        // The server keeps every bag: the 4 earlier ones plus 998 gives 1002.
        Labo.waitFor(() -> serverTour().path("bagList").size() == 1002);
        // CONT-001, the only contener scanned, is recorded on the server under key 401.
        assertEquals("401", serverTour().path("contenerList").path(0).path("contenerPK").asText());
    }

    @Test
    public void depositHistoryDeletesBagsAndCountsUnknownBags() throws Exception {
        startTour();
        qr("DEP:302;");
        // X1 is scanned at the first stop with no contener; moving on to 303 needs no
        // confirmation, as 303 follows 302.
        bar("X1");
        qr("DEP:303;");
        bar("Y1");
        bar("CONT-001");
        bar("Y2");
        TourDepositHistoricActivity history = history();
        assertEquals("Cabinet Pasteur", history.getTitle().toString());
        // 2 bags at Cabinet Pasteur (Y1, Y2) of 3 on the whole tour (adding X1).
        assertEquals("2/3 sacs", text(history, R.id.tourdeposit_bag_number));
        RecyclerView columns = history.findViewById(R.id.tourdeposit_list);
        // X1 has no contener either, but it was collected at the first stop.
        assertEquals(List.of("???", "Y1"), texts(row(columns, "???")));
        assertEquals(List.of("CONT-001", "Y2"), texts(row(columns, "CONT-001")));
        // A scan reaches the history on top; a bag tap then still selects a bag, and its deletion counts.
        bar("Y3");
        assertEquals("3/4 sacs", text(history, R.id.tourdeposit_bag_number));
        find(row(columns, "CONT-001"), "Y3").performClick();
        // The tapped bag turns holo_blue_light, showing it is selected for the menu's delete.
        assertEquals(app.getColor(android.R.color.holo_blue_light),
                ((ColorDrawable) find(row(columns, "CONT-001"), "Y3").getBackground()).getColor());
        shadowOf(history).clickMenuItem(R.id.action_delete);
        // Deleting Y3 brings the counts back to 2 of 3.
        assertEquals("2/3 sacs", text(history, R.id.tourdeposit_bag_number));

        // Robolectric passes broadcasts' objects as they are, where a device parcels them: this
        // history, opened from a parcel, changes its copy before any broadcast arrives.
        history = history();
        // Two additions and one removal leave 1 unknown bag at this deposit.
        history.findViewById(R.id.tourdeposit_plus_bag_unknown).performClick();
        history.findViewById(R.id.tourdeposit_plus_bag_unknown).performClick();
        history.findViewById(R.id.tourdeposit_remove_bag_unknown).performClick();
        find(row(history.findViewById(R.id.tourdeposit_list), "CONT-001"), "Y2").performClick();
        shadowOf(history).clickMenuItem(R.id.action_delete);
        // After Y2 is deleted, Y1 is the deposit's only bag, and the tour holds X1 and Y1.
        assertEquals("1 sac inconnu | 1/2 sacs", text(history, R.id.tourdeposit_unknown_bag_number) + " | "
                + text(history, R.id.tourdeposit_bag_number));
        // Lets the history's broadcasts reach the tour, so its state then shows the deletions.
        idle();
        assertEquals("Dépôt : Cabinet Pasteur | Contenant : CONT-001 | Dépôt : 1 sac, tournée : 2 sacs", state());
        // await fails with a readable diff: one unknown bag on the tour, 0 at the first deposit, 1
        // at the second, and only X1 and Y1 left on the server.
        await("unknown 1 [0, 1] bags [X1, Y1]", () -> {
            JsonNode t = serverTour();
            List<Integer> unknown = new ArrayList<>();
            t.path("depositList").forEach(d -> unknown.add(d.path("unknownBagNumber").asInt()));
            List<String> bags = new ArrayList<>();
            t.path("bagList").forEach(b -> bags.add(b.path("code").asText()));
            return "unknown " + t.path("unknownBagNumber").asInt() + " " + unknown + " bags " + bags;
        });
    }

    @Test
    public void informationShowsStopsDeliveriesTractionsCallsAndRoutesAndHistoryShowsTheTour() throws Exception {
        // The schedule is minutes after today's midnight: in UTC no DST day shifts the hours shown.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The app's own time format (12 or 24 hours) is used, so the expected texts match whatever
        // the device setting gives.
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(app);
        labo.change(s -> {
            ((ObjectNode) s.path("racings").path(0).path("depositList").path(1)).put("bagDeliveryNumber", 2);
            // Marie Martin runs racing 602, which takes over at 304 where 601 drives out.
            ObjectNode other = ((ArrayNode) s.path("tours")).addObject().put("serverPK", "950").put("serverId", 950)
                    .put("racingPK", "602").put("beginDate", System.currentTimeMillis()).put("finishId", -70201);
            other.putObject("driver").put("serverPK", "102");
            other.putArray("depositList").addObject().put("serverPK", "951").put("serverId", 951)
                    .put("collectOrder", 1).put("depositPK", "304").put("scheduleTime", 600);
        });
        // With CALL_PHONE granted, the phone buttons start ACTION_CALL, which next(info,
        // ACTION_CALL) expects.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        startTour();
        qr("DEP:302;");
        qr("DEP:303;");
        shadowOf(tour).clickMenuItem(R.id.action_tour_information);
        Intent opened = next(tour, InformationActivity.class);
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, opened).setup().get();
        assertEquals("Tournée Nord", info.getTitle().toString());
        RecyclerView list = info.findViewById(R.id.information_list);
        // The relay row gets its traction driver from the server, so this waits until Marie Martin
        // appears before reading rows.
        Labo.waitFor(() -> texts(row(list, "Plateforme relais")).contains("Marie Martin"));
        View[] rows = {row(list, "Clinique du Parc"), row(list, "Cabinet Pasteur"), row(list, "Plateforme relais")};
        // colors, hours and the delivery check are indexed like rows; hours are minutes after
        // midnight, so 480, 525 and 570 show as 8:00, 8:45 and 9:30 in UTC.
        int[] colors = {android.R.color.holo_green_light, android.R.color.darker_gray, android.R.color.white};
        int[] hours = {480, 525, 570};
        for (int i = 0; i < 3; i++) {
            assertEquals(app.getColor(colors[i]),
                    ((ColorDrawable) rows[i].findViewById(R.id.row_information_main).getBackground()).getColor());
            assertEquals(format.format(new Date(hours[i] * 60000L)), text(rows[i], R.id.row_information_theoretical_hours));
            // Only the second stop shows a delivery, the one whose bagDeliveryNumber was set to 2.
            assertEquals(i == 1, rows[i].findViewById(R.id.row_information_deposit_delivery).getVisibility() == View.VISIBLE);
        }
        // The other racing's scheduleTime of 600 shows as 10:00 in the relay row's traction hours.
        assertEquals(format.format(new Date(600 * 60000L)), text(rows[2], R.id.row_information_traction_theoretical_hours));

        rows[0].findViewById(R.id.row_information_phone).performClick();
        assertEquals("tel:0140000002", next(info, Intent.ACTION_CALL));
        rows[2].findViewById(R.id.row_information_traction_phone).performClick();
        assertEquals("tel:0605060708", next(info, Intent.ACTION_CALL));
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode("3 place Pasteur, 2e étage, Neuilly, 92200")))
                .setPackage("com.google.android.apps.maps");
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = new ActivityInfo();
        resolved.activityInfo.applicationInfo = new ApplicationInfo();
        resolved.activityInfo.packageName = resolved.activityInfo.applicationInfo.packageName = maps.getPackage();
        resolved.activityInfo.name = "Maps";
        // Registering this match makes the package manager resolve the maps intent, so the
        // navigation tap is expected to start it with the encoded address.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(maps, resolved);
        rows[1].findViewById(R.id.row_information_navigation).performClick();
        assertEquals(maps.getDataString(), next(info, Intent.ACTION_VIEW));

        // The delivery racing it returns goes back to it the next time.
        info.onBackPressed();
        // Robolectric does not return a finished activity's result by itself, so info's result
        // intent is handed to the tour here.
        shadowOf(tour).receiveResult(opened, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        shadowOf(tour).clickMenuItem(R.id.action_tour_information);
        RacingBeans delivery = (RacingBeans) next(tour, InformationActivity.class)
                .getSerializableExtra(InformationActivity.EXTRA_RACING_DEPOSIT_DELIVERY);
        assertEquals("Tournée Nord", delivery.getName());

        shadowOf(tour).clickMenuItem(R.id.action_tour_historic);
        // A rotation rebuilds the screen from its saved state.
        TourHistoricActivity historic = Robolectric.buildActivity(TourHistoricActivity.class,
                next(tour, TourHistoricActivity.class)).setup().recreate().get();
        assertEquals("Tournée Nord", text(historic, R.id.historic_racing_name));
        // The rebuilt history shows the same start time as the tour, so it came through the saved
        // state.
        assertEquals(text(tour, R.id.tour_start_time), text(historic, R.id.historic_start_time));
    }

    @Test
    public void endsGivesUpAndCancelsToursAndLogsBackIntoTheOneInProgress() throws Exception {
        startTour();
        qr("DEP:302;");
        bar("CONT-001");
        bar("B1");
        String shown = state();
        assertEquals("Dépôt : Clinique du Parc | Contenant : CONT-001 | Dépôt : 1 sac, tournée : 1 sac", shown);
        // Logging in again while a tour is in progress opens TourActivity, and the reopened screen
        // shows the same counts.
        Intent back = login(TourActivity.class);
        open(back);
        assertEquals(shown, state());
        bar("B2");
        // End, give up and cancel each close the tour after a positive answer; a new tour is
        // started after the first two.
        int[] menus = {R.id.action_tour_end, R.id.action_tour_give_up, R.id.action_tour_cancel};
        for (int i = 0; i < 3; i++) {
            shadowOf(tour).clickMenuItem(menus[i]);
            answer(BUTTON_POSITIVE);
            // The racing list starts only after the confirmed action completes, so this polls for
            // it.
            Labo.waitFor(() -> shadowOf(tour).peekNextStartedActivity() != null);
            assertTrue(tour.isFinishing());
            Intent racings = next(tour, RacingActivity.class);
            if (i < 2) {
                startTour(Robolectric.buildActivity(RacingActivity.class, racings).setup().get());
                qr("DEP:302;");
            }
        }
        // Three tours, each with an end date on itself and its first deposit; only the first holds
        // bags, B1 and B2.
        await("[-70202 true true 2, -70203 true true 0, -70204 true true 0]", () -> {
            List<String> tours = new ArrayList<>();
            labo.state().path("tours").forEach(t -> tours.add(t.path("finishId").asText() + " " + t.hasNonNull("endDate")
                    + " " + t.path("depositList").path(0).hasNonNull("endDate") + " " + t.path("bagList").size()));
            return tours.toString();
        });
        // With no tour left in progress, logging in now opens the racing list.
        login(RacingActivity.class);
    }

    /** Scrolls pList, one row high, as a driver does on a small screen. */
    private static void scroll(RecyclerView pList, int pDy) {
        // A 50-pixel-high viewport holds about one row, so a scroll makes the list rebind its few
        // rows to other types.
        pList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        pList.layout(0, 0, 1080, 50);
        pList.scrollBy(0, pDy);
        // Laying out again after scrollBy lets the list bind the rows that scrolled into view.
        pList.layout(0, 0, 1080, 50);
    }

    private TourDepositHistoricActivity history() {
        shadowOf(tour).clickMenuItem(R.id.action_tour_deposit);
        // The intent goes through a parcel, so the history gets a copy of its extras as on a
        // device, not the tour's own objects.
        TourDepositHistoricActivity history = Robolectric.buildActivity(TourDepositHistoricActivity.class,
                parcel(next(tour, TourDepositHistoricActivity.class))).setup().get();
        idle();
        return history;
    }

    /** The data of the next activity pActivity started, checked to be an pAction. */
    private static String next(Activity pActivity, String pAction) {
        // getNextStartedActivity also takes the intent off the queue, so each call checks the next
        // start in order.
        Intent intent = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(pAction, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Same as the TourBase text, but for a view such as an information row instead of an activity.
     */
    private static String text(View pView, int pId) {
        return ((TextView) pView.findViewById(pId)).getText().toString();
    }
}
