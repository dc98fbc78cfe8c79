/*
 * Covers the racing list screen: what it shows before and after a server refresh, how its filter
 * writes the driver's keys locally and to the labo, and how leaving it asks for confirmation.
 * rename edits the labo's racings so that a refresh can be told apart from the local copy. keys
 * flattens a driver's keys into "formFieldId/dataId" strings for comparison. Each test reaches the
 * list through connect or racings from LoginBase.
 */
package fr.raldario.thuitcoursier.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.testing.Labo;
import fr.raldario.thuit_core.dao.sql.DriverDaoImpl;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.RacingActivity;

/** Jobs 5, 6 and 11: the racing list, its filter, disconnecting. */
public class RacingJobsTest extends LoginBase {

    /**
     * Renames the racing with that serverPK on the labo and drops its "_m" field; racings with
     * other keys are left as they were.
     */
    private void rename(String pServerPK, String pName) throws Exception {
        labo.change(s -> s.withArray("racings").forEach(r -> {
            if (r.path("serverPK").asText().equals(pServerPK)) {
                ((ObjectNode) r).put("name", pName).remove("_m");
            }
        }));
    }

    private static List<String> names(Activity pActivity) {
        return column(pActivity, R.id.racing_list, R.id.row_racing_name);
    }

    @Test
    public void racingListShowsLocalRacingsAtOnceThenRefreshesFromTheServer() throws Exception {
        connect("JDUPONT", "secret", labo.url());
        rename("601", "Tournée Nord-Est");
        // Only create() runs here, so the list is built from the local rows before any refresh.
        ActivityController<RacingActivity> controller = Robolectric.buildActivity(RacingActivity.class, next(login, RacingActivity.class)).create();
        RacingActivity racing = controller.get();
        // The rename of 601 is not shown yet, because these are the names stored at login.
        assertEquals(List.of("Navette relais", "Tournée Nord", "Tournée Sud"), names(racing));
        // Starting and showing the screen is what lets the refresh bring in the new name.
        controller.start().resume().visible();
        Labo.waitFor(() -> names(racing).contains("Tournée Nord-Est"));
        rename("603", "Tournée Sud-Ouest");
        // A pull to refresh picks up the second rename the same way.
        racing.onRefresh();
        Labo.waitFor(() -> names(racing).contains("Tournée Sud-Ouest"));
        // Renamed racings replace their rows: there are still three, and none is added.
        assertEquals(3, names(racing).size());
    }

    private List<String> keys(List<UserKeyBeans> pKeys) {
        List<String> keys = new ArrayList<>();
        // For example, a key on field -71301 for racing 601 gives "-71301/601", and a null dataId
        // gives "-71301/null".
        pKeys.forEach(k -> keys.add(k.getFormFieldId() + "/" + k.getDataId()));
        return keys;
    }

    @Test
    public void racingFilterKeepsTheChosenRacingsLocallyOnTheServerAndInTheList() throws Exception {
        // A key of another form field chooses no racing and stays, with its value.
        labo.change(s -> ((ObjectNode) s.withArray("drivers").get(0)).withArray("keys").addObject().put("formFieldId", -70000).put("dataId", 602)
                .put("dataStr", "matin"));
        RacingActivity racing = racings();
        // Choosing Navette relais removes it from the list.
        filter(racing, "Navette relais");
        assertEquals(List.of("Tournée Nord", "Tournée Sud"), names(racing));
        // Locally, the chosen racings 601 and 603 become keys on field -71301, after the untouched
        // -70000 key.
        assertEquals(List.of("-70000/602", "-71301/601", "-71301/603"), keys(new DriverDaoImpl(app).findByServerPK(env(), "101").getKeys()));
        // The labo holds the same three keys, with the -70000 key first and its dataStr "matin"
        // kept, and 603 last.
        assertEquals(3, labo.find("drivers", "101").path("keys").size());
        assertEquals("603", labo.find("drivers", "101").path("keys").get(2).path("dataId").asText());
        assertEquals("matin", labo.find("drivers", "101").path("keys").get(0).path("dataStr").asText());

        // Choosing none empties the list and leaves a single -71301 key with no dataId.
        filter(racing, "action_none");
        assertEquals(List.of(), names(racing));
        assertEquals(List.of("-70000/602", "-71301/null"), keys(env().getDriver().getKeys()));
        // Picking Tournée Sud alone keeps just that racing and just its key.
        filter(racing, "Tournée Sud");
        assertEquals(List.of("Tournée Sud"), names(racing));
        assertEquals(List.of("-70000/602", "-71301/603"), keys(env().getDriver().getKeys()));
        // All brings back the three racings.
        filter(racing, "action_all");
        assertEquals(3, names(racing).size());
    }

    @Test
    public void disconnectFromTheRacingListReturnsToTheLoginScreen() throws Exception {
        RacingActivity racing = racings();
        // Back asks for confirmation instead of leaving.
        racing.onBackPressed();
        Labo.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the dialog, and the screen stays open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Labo.waitFor(() -> !dialog.isShowing());
        assertFalse(racing.isFinishing());
        racing.onOptionsItemSelected(new RoboMenuItem(R.id.action_deco));
        // The disconnect menu item opens a new dialog, told apart from the first by identity, and
        // its positive button finishes the screen.
        Labo.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Labo.waitFor(racing::isFinishing);
    }
}
