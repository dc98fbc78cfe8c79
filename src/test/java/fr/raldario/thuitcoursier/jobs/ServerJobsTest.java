/*
 * Checks how the app reacts when a call made after login, the racing list refresh, meets a changed
 * account on the labo: a new password, or a disabled, reset or outdated account. refresh pulls the
 * list and waits for a new alert dialog. Each case is therefore an edit of the driver or labo
 * state, then a refresh, then a look at the dialog's message and buttons. The last part logs in
 * again to check that only the login screen's dialog reports a required update.
 */
package fr.raldario.thuitcoursier.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.raldario.testing.Labo;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.RacingActivity;

/** Jobs 4 and 10: what the server answers to a later call (here the racing list's refresh). */
public class ServerJobsTest extends LoginBase {

    /** Refreshes the racing list and waits for the dialog it leads to. */
    private AlertDialog refresh(RacingActivity pRacing) throws Exception {
        // The dialog showing before the refresh is kept, so the wait ends only on a different one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pRacing.onRefresh();
        Labo.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void passwordChangedOnTheServerIsTypedAgainAndSentFromThenOn() throws Exception {
        RacingActivity racing = racings();
        // The server password changes while the app still sends the old one.
        driver(d -> d.put("password", "nouveau"));
        AlertDialog dialog = refresh(racing);
        // The refresh is answered by a dialog asking for the password again.
        assertEquals(app.getString(R.string._label_reconnect), shadowOf(dialog).getMessage().toString());
        ((EditText) dialog.findViewById(R.id.dialog_login_password)).setText("nouveau");
        // Confirming with the new password reconnects and shows the success toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Labo.waitFor(() -> app.getString(R.string._label_reconnect_success).equals(ShadowToast.getTextOfLatestToast()));
        labo.change(s -> s.withArray("racings").forEach(r -> ((ObjectNode) r).put("name", "Tournée " + r.path("serverPK").asText()).remove("_m")));
        racing.onRefresh();
        Labo.waitFor(() -> column(racing, R.id.racing_list, R.id.row_racing_name).contains("Tournée 601"));
        // Renaming every racing to "Tournée " plus its serverPK, for example "Tournée 601", proves
        // the next refresh got through. The latest alert dialog is still the first one, so the new
        // password is sent without asking again.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // changed again and disabled: the password typed again gets the generic error
        driver(d -> d.put("password", "autre").put("disabled", true));
        AlertDialog again = refresh(racing);
        ((EditText) again.findViewById(R.id.dialog_login_password)).setText("autre");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Labo.waitFor(() -> app.getString(R.string._error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void disabledResetAndOutdatedAccountsShowTheirDialogs() throws Exception {
        RacingActivity racing = racings();
        // Each flag set on the driver gives its own message, and each flag is cleared before the
        // next one, so only one applies at a time.
        driver(d -> d.put("disabled", true));
        assertEquals(app.getString(R.string.asynchronous_label_disable), shadowOf(refresh(racing)).getMessage().toString());
        driver(d -> d.put("disabled", false).put("reset", true));
        assertEquals(app.getString(R.string.asynchronous_label_reset), shadowOf(refresh(racing)).getMessage().toString());
        driver(d -> d.put("reset", false));
        // With minAppVersion 6.1 on the labo, the refresh shows the update dialog.
        labo.change(s -> s.put("minAppVersion", "6.1"));
        AlertDialog update = refresh(racing);
        assertEquals(app.getString(R.string.asynchronous_label_update), shadowOf(update).getMessage().toString());
        // Its positive button opens the store page for the app's package.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Labo.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("market://details?id=fr.raldario.thuitcoursier", shadowOf(app).getNextStartedActivity().getDataString());

        // At login, the login screen's own dialog alone tells of the update.
        int before = ShadowDialog.getShownDialogs().size();
        // Only dialogs shown from here on are counted, and of those only the ones still showing.
        connect("JDUPONT", "secret", labo.url());
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
            if (dialog.isShowing()) {
                shown.add(shadowOf((AlertDialog) dialog).getMessage().toString());
            }
        }
        // Exactly one message is expected: the login screen's update message, with none coming
        // from the refresh dialogs.
        assertEquals(List.of(app.getString(R.string.login_label_update)), shown);
    }
}
