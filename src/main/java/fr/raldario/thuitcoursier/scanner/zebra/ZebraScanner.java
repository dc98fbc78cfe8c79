/*
 * Connects a Zebra EMDK barcode scanner to the app's Scanner fragment contract and reports each
 * decoded label to the Scanner callback. onCreate calls start, which either requests the location
 * permission or asks EMDK for its manager. onOpened then gets the BarcodeManager, and
 * initializeScanner opens the first supported device and arms a hardware-trigger read. While the
 * on-screen button is held the scanner switches to a one-shot soft read, and releasing the button,
 * like every onData result, re-arms the hardware-trigger read. deInitializeScanner tears
 * everything down and is reached from onDestroy, stop and onClosed.
 */
package fr.raldario.thuitcoursier.scanner.zebra;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;

import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.scanner.Scanner;

import java.util.ArrayList;
import java.util.List;

public class ZebraScanner extends Scanner implements EMDKManager.EMDKListener, com.symbol.emdk.barcode.Scanner.DataListener {

    public static final String TAG = ZebraScanner.class.getCanonicalName();

    /**
     * Request code passed by both requestPermissions calls and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 0;

    private Button mButtonScan;

    private EMDKManager mEmdkManager;
    private BarcodeManager mBarcodeManager;
    private com.symbol.emdk.barcode.Scanner mScanner;
    private Snackbar mRationalSnackbar;

    /**
     * This holds exactly one permission, which is why onRequestPermissionsResult treats a grant as
     * a single-entry result.
     */
    private static String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    public ZebraScanner() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        start();

    }

    /**
     * start runs again after a grant from onRequestPermissionsResult; when the permission is held,
     * getEMDKManager registers this fragment as EMDKListener, and scanning starts only once
     * onOpened is called.
     */
    private void start() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            EMDKManager.getEMDKManager(getContext(), this);
        } else {
            requestLocationPermission();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.scanner_building, container, false);

        mButtonScan = view.findViewById(R.id.tour_button_scan);
        mButtonScan.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // The permission is checked again on every touch, so a press without it becomes a
                // new permission request instead of a scan.
                if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    // mScanner is null before onOpened finds a device and after
                    // deInitializeScanner, so touches then do nothing but are still consumed by
                    // the return below.
                    if (mScanner != null) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // The trigger type is set before enable. A pending hardware-trigger
                            // read, left by initializeScanner, onData or an earlier release, is
                            // cancelled before read so that only the new soft one-shot read is
                            // outstanding.
                            mScanner.triggerType = com.symbol.emdk.barcode.Scanner.TriggerType.SOFT_ONCE;
                            try {
                                mScanner.enable();
                                if (mScanner.isReadPending()) {
                                    mScanner.cancelRead();
                                }
                                mScanner.read();
                            } catch (ScannerException e) {
                                Log.e("onCreateView", "Erreur lors de la lecture", e);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A release cancels any unfinished soft read, cycles disable and
                            // enable, and restores the HARD trigger with a fresh read, returning
                            // to the state initializeScanner sets up.
                            try {
                                if (mScanner.isReadPending()) {
                                    mScanner.cancelRead();
                                }
                                mScanner.disable();
                                mScanner.enable();
                                mScanner.triggerType = com.symbol.emdk.barcode.Scanner.TriggerType.HARD;
                                mScanner.read();
                            } catch (ScannerException e) {
                                Log.e("onCreateView", "Erreur lors de la lecture", e);
                            }

                        }
                    }

                } else {
                    requestLocationPermission();
                }
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deInitializeScanner();
    }

    @Override
    public void stop() {
        deInitializeScanner();
    }

    @Override
    public void onData(final ScanDataCollection scanDataCollection) {
        // Results are handed to the UI thread. Only a non-null collection with SUCCESS reaches the
        // callback, and each label in it is reported separately, so a collection of two labels
        // gives two scanned calls.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (getCallback() != null) {
                    if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
                        ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
                        for (ScanDataCollection.ScanData data : scanData) {
                            // The kind comes from the label type the device reports: a QR label
                            // gives QRCODE and any other type gives BARCODE.
                            if (data.getLabelType() == ScanDataCollection.LabelType.QRCODE) {
                                getCallback().scanned(ZebraScanner.this, data.getData(), CodeType.QRCODE);
                            } else {
                                getCallback().scanned(ZebraScanner.this, data.getData(), CodeType.BARCODE);
                            }
                        }
                    }
                }

                // Re-enable the scanner to submit the next read request.
                try {
                    if (mScanner != null) {
                        mScanner.disable();
                        mScanner.enable();
                        // This runs whether or not anything was reported, so a failed read or a
                        // missing callback still leaves a read pending; after a soft one-shot read
                        // from the button it also switches back to the hardware trigger.
                        mScanner.triggerType = com.symbol.emdk.barcode.Scanner.TriggerType.HARD;
                        mScanner.read();
                    }
                } catch (ScannerException e) {
                    Log.e("onOpened", "read error", e);
                }
            }
        });
    }

    private void requestLocationPermission() {
        // Permission has not been granted and must be requested.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            if (mRationalSnackbar == null || !mRationalSnackbar.isShown()) {
                // A new snackbar is built only when none is on screen, so repeated touches while
                // it shows do not stack; LENGTH_INDEFINITE keeps it up until the user acts on it
                // or it is dismissed.
                mRationalSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                        R.string.permission_label_bluetooth_rationale,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Request the permission
                        requestPermissions(PERMISSIONS,
                                REQUEST_PERMISSION);
                    }
                });

                // White action and message text over the app's primary color.
                mRationalSnackbar.setActionTextColor(Color.WHITE);
                View snackbarView = mRationalSnackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.primary));
                TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
                snackbarText.setTextColor(Color.WHITE);
                mRationalSnackbar.show();
            }
        } else {
            // Request the permission. The result will be received in onRequestPermissionResult().
            requestPermissions(PERMISSIONS, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // An empty result array means the request was cancelled, so neither start nor the error
        // snackbar runs.
        if (grantResults.length == 0) {
            return;
        }

        // For this code, a single granted result retries start, which now reaches getEMDKManager;
        // any denial shows the red error snackbar, and scanning stays off until a later touch asks
        // again.
        if (requestCode == REQUEST_PERMISSION) {
            // Request for location permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted
                start();
            } else {
                // Permission request was denied.
                showErrorSnackbar(getString(R.string.permission_error_bluetooth));
            }
        } else {
            // Other request codes go to the default Fragment handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        // The manager is kept so deInitializeScanner can release it.
        mEmdkManager = emdkManager;
        mBarcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);

        try {
            // An initialization failure is only logged and is not retried.
            initializeScanner();
        } catch (ScannerException e) {
            Log.e("onOpened", "initialize error", e);
        }
    }

    @Override
    public void onClosed() {
        // EMDK calls this when its manager closes, and the same teardown as stop clears the
        // scanner and the manager.
        deInitializeScanner();
    }

    private void initializeScanner() throws ScannerException {
        // Only the first supported device is used; with an empty list mScanner is not assigned and
        // no read is armed.
        List<ScannerInfo> deviceList = mBarcodeManager.getSupportedDevicesInfo();

        if (deviceList.size() != 0) {
            mScanner = mBarcodeManager.getDevice(deviceList.get(0));
        }

        if (mScanner != null) {
            // The data listener is registered before the first read so that its result reaches
            // onData; a HARD trigger read waits for the device's physical trigger.
            mScanner.addDataListener(this);
            mScanner.enable();
            mScanner.triggerType = com.symbol.emdk.barcode.Scanner.TriggerType.HARD;
            mScanner.read();
        }
    }

    private void deInitializeScanner() {
        // Cleanup is reached from onDestroy, stop and onClosed. Clearing mScanner and
        // mEmdkManager, even when a step throws or no device was found, makes every later call a
        // no-op.
        if (mScanner != null) {
            try {
                // A ScannerException from any step skips the steps after it in this block and is
                // only logged.
                mScanner.cancelRead();
                mScanner.removeDataListener(this);
                mScanner.disable();
                mScanner.release();
            } catch (ScannerException e) {
                Log.e("onOpened", "deinitialize error", e);
            }
            mScanner = null;
        }
        if (mEmdkManager != null) {
            mEmdkManager.release();
            mEmdkManager = null;
        }
    }

    /**
     * Used only for a denied permission: a red background and white text, shown for LENGTH_LONG.
     */
    private void showErrorSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.RED);

        snackbar.setActionTextColor(Color.WHITE);

        TextView snackbarText = sbView.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(Color.WHITE);

        snackbar.show();
    }
}
