package fr.raldario.thuitcoursier.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import fr.raldario.testing.Labo;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.RacingActivity;
import fr.raldario.thuitcoursier.activities.TourActivity;
import fr.raldario.thuitcoursier.jobs.LoginBase;
import fr.raldario.thuitcoursier.scanner.Scanner;

/** JDUPONT logs in on the stand-in labo server and starts a tour of racing 601 'Tournée Nord'. */
public abstract class TourBase extends LoginBase {

    protected ActivityController<TourActivity> controller;
    protected TourActivity tour;


    /** Logs JDUPONT in and gives the screen the login opens, checked to be of class pClass. */
    protected Intent login(Class<?> pClass) throws Exception {
        forgetStarted();
        connect("JDUPONT", "secret", labo.url());
        return next(login, pClass);
    }

    protected TourActivity startTour() throws Exception {
        return startTour(racings());
    }

    /** Taps 'Tournée Nord' in the racing list and opens the tour it starts. */
    protected TourActivity startTour(RacingActivity racings) throws Exception {
        RecyclerView list = racings.findViewById(R.id.racing_list);
        Labo.waitFor(() -> list.getAdapter().getItemCount() > 0);
        row(list, "Tournée Nord").performClick();
        return open(next(racings, TourActivity.class));
    }

    protected TourActivity open(Intent pIntent) {
        controller = Robolectric.buildActivity(TourActivity.class, pIntent).setup();
        tour = controller.get();
        idle();
        forgetStarted();
        return tour;
    }

    /** Forgets the screens started so far (the scanner's permission request, say). */
    protected static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The intent as the screen it starts gets it on a device: a copy through a parcel. */
    protected static Intent parcel(Intent pIntent) {
        Parcel parcel = Parcel.obtain();
        pIntent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Lets the tour uploads queued so far end, and their broadcasts arrive. */
    protected static void settle() throws InterruptedException {
        Labo.waitFor(() -> !(boolean) ReflectionHelpers.getStaticField(TourSync.class, "isTaskRunning"));
        idle();
    }

    protected void qr(String pCode) {
        tour.scanned(null, pCode, Scanner.CodeType.QRCODE);
        idle();
    }

    protected void bar(String pCode) {
        tour.scanned(null, pCode, Scanner.CodeType.BARCODE);
        idle();
    }

    /** The texts TourActivity shows for the current deposit, contener and bag counts. */
    protected String state() {
        return text(tour, R.id.tour_current_deposit) + " | " + text(tour, R.id.tour_current_contener) + " | "
                + text(tour, R.id.tour_bag_number);
    }

    protected static String text(Activity pActivity, int pId) {
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    /** Taps a button of the dialog shown last. */
    protected static void answer(int pWhich) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(pWhich).performClick();
        idle();
    }

    /** The row (or column) of the list that shows pText, once the list is laid out. */
    protected static View row(RecyclerView pList, String pText) {
        pList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        pList.layout(0, 0, 1080, 4000);
        for (int i = 0; i < pList.getChildCount(); i++) {
            if (texts(pList.getChildAt(i)).contains(pText)) {
                return pList.getChildAt(i);
            }
        }
        throw new AssertionError(pText + " not in " + texts(pList));
    }

    /** The texts shown under pView, depth first. */
    protected static List<String> texts(View pView) {
        List<String> texts = new ArrayList<>();
        if (pView instanceof TextView && pView.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) pView).getText().toString());
        }
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) pView).getChildAt(i)));
        }
        return texts;
    }

    /** Waits for pActual to give pExpected (the server's state, say), and tells the difference if it never does. */
    protected static void await(String pExpected, Supplier<String> pActual) throws InterruptedException {
        try {
            Labo.waitFor(() -> pExpected.equals(pActual.get()));
        } catch (AssertionError e) {
            assertEquals(pExpected, pActual.get());
        }
    }

    /** The text view under pView showing pText. */
    protected static TextView find(View pView, String pText) {
        if (pView instanceof TextView && pText.equals(((TextView) pView).getText().toString())) {
            return (TextView) pView;
        }
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
            TextView found = find(((ViewGroup) pView).getChildAt(i), pText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
