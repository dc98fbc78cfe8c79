/*
 * Checks each of the camera, Honeywell, Zebra and Bluetooth scanners. For each one, the scanner
 * fragment the tour screen picks must read codes into the tour and handle a refused permission.
 * The fragment type follows Build.MANUFACTURER, which the tests overwrite and the @After method
 * restores; the Bluetooth scanner is chosen through the tour menu instead. A deposit QR code
 * "DEP:302;" then a container barcode "CONT-001" bring the tour to the READ state, and a further
 * barcode counts one bag. Permission prompts are answered through answerPermissions, which gives
 * every asked permission the same result.
 */
package fr.raldario.thuitcoursier.tour;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.honeywell.aidc.BarcodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.symbol.emdk.barcode.ScanDataCollection.LabelType;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.DeviceListActivity;
import fr.raldario.thuitcoursier.scanner.bluetooth.BluetoothDeviceData;
import fr.raldario.thuitcoursier.scanner.bluetooth.BluetoothSppScanner;
import fr.raldario.thuitcoursier.scanner.camera.CameraScanner;
import fr.raldario.thuitcoursier.scanner.honeywell.HoneywellScanner;
import fr.raldario.thuitcoursier.scanner.zebra.ZebraScanner;

/** What each of the four scanners reads reaches the tour as a QR code or a barcode. */
public class ScannerJobsTest extends TourBase {

    /**
     * The tour state after deposit 302 and container CONT-001 are read, with no bag yet.
     */
    private static final String READ = "Dépôt : Clinique du Parc | Contenant : CONT-001 | Dépôt : 0 sacs, tournée : 0 sacs";
    /**
     * The snackbar text the Zebra and Bluetooth scanners show when their permissions are refused.
     */
    private static final String REFUSED = "Sans les autorisations demandées, le scanner ne peut pas être utilisé.";

    /**
     * Kept on each test instance so restoreManufacturer can put the static field back; otherwise
     * later tests would pick their scanner from the overwritten value.
     */
    private final String mManufacturer = Build.MANUFACTURER;

    @After
    public void restoreManufacturer() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", mManufacturer);
    }

    /**
     * Returns the fragment in tour_scanner as the expected scanner type, and fails with the
     * fragment's string form when it is another type.
     */
    private <T> T scanner(Class<T> pClass) {
        Fragment fragment = tour.getSupportFragmentManager().findFragmentById(R.id.tour_scanner);
        assertTrue(String.valueOf(fragment), pClass.isInstance(fragment));
        return pClass.cast(fragment);
    }

    /** The user answers the last permission request, which returns as the system returns it. */
    private void answerPermissions(int pResult) {
        // Every permission in the last request gets the same result, so either all are granted or
        // all are denied.
        String[] asked = shadowOf(tour).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, pResult);
        // The answer is delivered as an activity result on the request-permissions intent,
        // carrying the names and results extras; idle() then lets the main looper handle it.
        shadowOf(tour).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    private static BarcodeResult camera(String pText, BarcodeFormat pFormat) {
        // Builds a camera result with only the text and the format set.
        return new BarcodeResult(new Result(pText, null, null, pFormat), null);
    }

    @Test
    public void cameraReadsReachTheTourOnceAndARefusalIsShown() throws Exception {
        startTour();
        CameraScanner camera = scanner(CameraScanner.class);
        // The camera asks for permissions at start; refusing them shows a snackbar and keeps the
        // show-camera button visible.
        answerPermissions(PERMISSION_DENIED);
        assertSnack(tour, "Sans accès à la caméra et à la localisation, le scan est impossible.");
        assertEquals(View.VISIBLE, tour.findViewById(R.id.tour_button_show_camera).getVisibility());

        // Camera results are fed straight to the fragment: a QR deposit, then a container, then
        // one bag.
        camera.barcodeResult(camera("DEP:302;", BarcodeFormat.QR_CODE));
        camera.barcodeResult(camera("CONT-001", BarcodeFormat.CODE_128));
        camera.barcodeResult(camera("B1", BarcodeFormat.CODE_128));
        idle();
        // replace turns both "0 sacs" into "1 sac": one bag on the deposit and one on the tour.
        assertEquals(READ.replace("0 sacs", "1 sac"), state());
        // The next frames show the same code: it is not read again (the tour would count it).
        settle();
        // The same code seen again in the following frames, within one second, leaves the count at
        // one.
        camera.barcodeResult(camera("B1", BarcodeFormat.CODE_128));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(READ.replace("0 sacs", "1 sac"), state());
    }

    @Test
    public void honeywellReadsReachTheTour() throws Exception {
        // Set before startTour, so the tour screen picks the Honeywell scanner.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Honeywell");
        startTour();
        HoneywellScanner honeywell = scanner(HoneywellScanner.class);
        // On a device the reader comes a moment after the screen: a press before it does nothing.
        Object reader = ReflectionHelpers.getField(honeywell, "mBarcodeReader");
        // With the reader field null, a press on the scan button must do nothing; the reader is
        // put back afterwards.
        ReflectionHelpers.setField(honeywell, "mBarcodeReader", null);
        tour.findViewById(R.id.tour_button_scan).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ReflectionHelpers.setField(honeywell, "mBarcodeReader", reader);
        // playRead reports whether a listening reader took the read.
        assertTrue(BarcodeReader.playRead("DEP:302;"));
        assertTrue(BarcodeReader.playRead("CONT-001"));
        idle();
        assertEquals(READ, state());
        // Paused, the screen leaves the reader to others; resumed, it reads again.
        controller.pause();
        // While the screen is paused no read is taken, and resuming takes reads again.
        assertFalse(BarcodeReader.playRead("B1"));
        controller.resume();
        assertTrue(BarcodeReader.playRead("B1"));
    }

    @Test
    public void zebraAsksForLocationThenReadsReachTheTour() throws Exception {
        // This manufacturer value selects the Zebra scanner.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Zebra Technologies");
        startTour();
        scanner(ZebraScanner.class);
        // Refusing location gives a snackbar, and no reads are taken.
        answerPermissions(PERMISSION_DENIED);
        assertSnack(tour, REFUSED);
        assertFalse(com.symbol.emdk.barcode.Scanner.playRead("DEP:302;", LabelType.QRCODE));

        // The scan button asks again; granted, the scanner opens and reads.
        tour.findViewById(R.id.tour_button_scan).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Fine location is granted to the app as well as answered, and reads are then taken with
        // the QR and Code 128 label types.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        answerPermissions(PERMISSION_GRANTED);
        assertTrue(com.symbol.emdk.barcode.Scanner.playRead("DEP:302;", LabelType.QRCODE));
        assertTrue(com.symbol.emdk.barcode.Scanner.playRead("CONT-001", LabelType.CODE128));
        idle();
        assertEquals(READ, state());
        // Once the screen is destroyed, no read is taken.
        controller.pause().stop().destroy();
        assertFalse(com.symbol.emdk.barcode.Scanner.playRead("B1", LabelType.CODE128));
    }

    @Test
    public void bluetoothReaderPickedAmongPairedDevicesConnectsReadsAndDisconnects() throws Exception {
        startTour();
        answerPermissions(PERMISSION_DENIED); // the camera's, at the start
        // The menu item switches the tour to the Bluetooth scanner, which asks for its own
        // permissions.
        shadowOf(tour).clickMenuItem(R.id.action_tour_bluetooth);
        idle();
        scanner(BluetoothSppScanner.class);
        answerPermissions(PERMISSION_DENIED);
        assertSnack(tour, REFUSED);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Sets up an enabled adapter with one paired device named Lecteur at a fixed address.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Lecteur");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        Button button = tour.findViewById(R.id.tour_button_connect_bluetooth);
        // The first click asks for permissions; once they are granted, the second click opens the
        // device list.
        button.performClick();
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, BLUETOOTH, BLUETOOTH_ADMIN,
                BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        answerPermissions(PERMISSION_GRANTED);
        // forgetStarted() comes before the second click, whose started DeviceListActivity next()
        // then returns.
        forgetStarted();
        button.performClick();
        Intent pick = next(tour, DeviceListActivity.class);
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView list = devices.findViewById(R.id.device_list);
        // Each entry shows the name and the address on two lines.
        assertEquals("Lecteur\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        // Picking the device finishes the list, and its result intent is handed back to the tour
        // as the activity result.
        list.performItemClick(null, 0, 0);
        assertTrue(devices.isFinishing());
        shadowOf(tour).receiveResult(pick, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
        // await polls until the status and the button text both say connected.
        await("Connecté à Lecteur | Déconnecter le scanner",
                () -> text(tour, R.id.tour_status_bluetooth) + " | " + button.getText());

        // Bytes written to the input feeder of the socket for the SPP UUID arrive as two lines
        // ended by CRLF, one per code.
        shadowOf(device.createRfcommSocketToServiceRecord(BluetoothDeviceData.SPP_UUID)).getInputStreamFeeder()
                .write("DEP:302;\r\nCONT-001\r\n".getBytes(StandardCharsets.UTF_8));
        await(READ, this::state);
        // The same button now disconnects, and both texts go back to not connected.
        button.performClick();
        idle();
        assertEquals("Scanner non connecté | Connecter le scanner", text(tour, R.id.tour_status_bluetooth) + " | " + button.getText());
    }
}
