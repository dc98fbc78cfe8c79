/*
 * Reads codes from a Bluetooth serial device as a Scanner fragment. It checks runtime permissions,
 * asks the system to switch the adapter on, lets the user pick a device in DeviceListActivity, and
 * hands that device to a BluetoothConnector built with the static BluetoothResponseHandler. The
 * handler's messages update the status text and button, and turn received bytes into strings for
 * onDataReceived, which reports each one to the callback as a QR code or a barcode. The connector
 * and the handler are static, so they outlive a single fragment instance, and onCreate points the
 * handler at the newest one. The device name and the pending enable prompt are kept across
 * recreation through the saved state.
 */
package fr.raldario.thuitcoursier.scanner.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.DeviceListActivity;
import fr.raldario.thuitcoursier.scanner.Scanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth Scanner Fragment Class
 *
 * @see Scanner
 */
public class BluetoothSppScanner extends Scanner {

    public static final String TAG = "fr.raldario.thuitcoursier.scanner.bluetooth.BluetoothSppScanner";
    /**
     * Request code given to requestPermissions by both the click listener and start(), and matched
     * in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 0;

    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;

    // Message types handled by BluetoothResponseHandler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_PENDING_REQUEST_ENABLE_BT = "PENDING_REQUEST_ENABLE_BT";
    private static final String DEVICE_NAME = "DEVICE_NAME";

    /**
     * Filled from resources in onCreate; static so that the static handler class can read them
     * without holding a fragment.
     */
    private static String MSG_NOT_CONNECTED;
    private static String MSG_CONNECTING;
    private static String MSG_CONNECTED;

    /**
     * Button labels, static for the same reason as the status strings.
     */
    private static String BUTTON_CONNECT;
    private static String BUTTON_DISCONNECT;


    // button for connecting and textview for connection status
    private TextView mTextStatus;
    private Button mButtonConnectBluetooth;


    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Shared across fragment instances; null means no connection attempt is active, and
     * stopConnection is the only place that resets it.
     */
    private static BluetoothConnector connector;
    /**
     * Created once by the first onCreate, then retargeted by each later onCreate so that messages
     * reach the live fragment.
     */
    private static BluetoothResponseHandler mHandler;

    /**
     * Set by the handler on MESSAGE_DEVICE_NAME, cleared by stopConnection, and saved across
     * recreation so onCreateView can show it.
     */
    private String mDeviceName;

    /**
     * True while the enable prompt launched by start() is outstanding, so that start() does not
     * open a second one; onActivityResult clears it.
     */
    private boolean pendingRequestEnableBt = false;

    private Snackbar mRationalSnackbar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.scanner_bluetooth, container, false);
        mTextStatus = v.findViewById(R.id.tour_status_bluetooth);
        mButtonConnectBluetooth = v.findViewById(R.id.tour_button_connect_bluetooth);
        // The static connector can still be connected when the fragment is recreated, so the view
        // is put back in the connected state here instead of waiting for a new handler message.
        if (isConnected() && mDeviceName != null) {
            mButtonConnectBluetooth.setText(BUTTON_DISCONNECT);
            mTextStatus.setText(getString(R.string.tour_bluetooth_state_connected_to, mDeviceName));
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If any permission is missing, requestPermission asks for it and this click does nothing
        // more, so the user has to tap again once the permissions are granted.
        mButtonConnectBluetooth.setOnClickListener((v) -> {
            String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN };

            // From Android 12 the runtime permissions BLUETOOTH_CONNECT and BLUETOOTH_SCAN are
            // added, so the array grows from 4 to 6 entries.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String p[] = new String[permissions.length + 2];
                System.arraycopy(permissions, 0, p, 0, permissions.length);
                p[permissions.length] = Manifest.permission.BLUETOOTH_CONNECT;
                p[permissions.length + 1] = Manifest.permission.BLUETOOTH_SCAN;
                permissions = p;
            }

            if (requestPermission(permissions)) {

                // With the adapter on, the button is a toggle: it disconnects when connected and
                // otherwise opens the device picker.
                if (isAdapterReady()) {
                    if (isConnected()) {
                        stopConnection();
                    } else {
                        startDeviceListActivity();
                    }
                } else {
                    // This runs when the adapter is missing or off. Unlike start(), this path does
                    // not set pendingRequestEnableBt.
                    Intent btIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(btIntent, REQUEST_ENABLE_BT);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MSG_CONNECTED is formatted with an empty argument; the handler appends the device name
        // to it.
        MSG_NOT_CONNECTED = getString(R.string.tour_bluetooth_state_disconnected);
        MSG_CONNECTING = getString(R.string.tour_bluetooth_state_connecting);
        MSG_CONNECTED = getString(R.string.tour_bluetooth_state_connected_to, "");

        BUTTON_CONNECT = getString(R.string.tour_bluetooth_connect);
        BUTTON_DISCONNECT = getString(R.string.tour_bluetooth_disconnect);

        // Reuse the shared handler, pointing it at this fragment
        if (mHandler == null) {
            mHandler = new BluetoothResponseHandler(this);
        } else {
            mHandler.setTarget(this);
        }

        // Restores the pending prompt flag before start() runs, so a prompt that was open before
        // recreation is not launched again.
        if (savedInstanceState != null) {
            pendingRequestEnableBt = savedInstanceState.getBoolean(SAVED_PENDING_REQUEST_ENABLE_BT, false);
            mDeviceName = savedInstanceState.getString(DEVICE_NAME);
        }

        // Runs on every creation; it may request permissions or open the enable prompt before the
        // view exists.
        start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The picker returns the chosen device's MAC address in the "device_address" extra.
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getStringExtra("device_address");
                    // Get the BLuetoothDevice object
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

                    // startDeviceListActivity already stopped any connection, so the connector is
                    // normally null here. A connection is made only while the adapter is still
                    // enabled.
                    if (isAdapterReady() && connector == null) {
                        setupConnector(device);
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                // Cleared whatever the user chose, so the next start() may prompt again if
                // Bluetooth is still off.
                pendingRequestEnableBt = false;
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // Only the first result is checked. If it was granted, start() runs again, rechecks
            // every permission and requests any that are still missing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    start();
            } else {
                showErrorSnackbar(getString(R.string.permission_error_bluetooth));
            }
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVED_PENDING_REQUEST_ENABLE_BT, pendingRequestEnableBt);
        outState.putString(DEVICE_NAME, mDeviceName);
    }

    /**
     * Scanner's stop hook; it only closes the Bluetooth connection.
     */
    @Override
    public void stop() {
        stopConnection();
    }

    /**
     * Uses the same permission list as the click listener. If anything is missing it only requests
     * it and returns, and onRequestPermissionsResult calls this again. Once everything is granted
     * it fetches the default adapter and, when the adapter is off and no prompt is pending, asks
     * the system to enable it.
     */
    private void start() {
        String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN };

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String p[] = new String[permissions.length + 2];
            System.arraycopy(permissions, 0, p, 0, permissions.length);
            p[permissions.length] = Manifest.permission.BLUETOOTH_CONNECT;
            p[permissions.length + 1] = Manifest.permission.BLUETOOTH_SCAN;
            permissions = p;
        }


        if (requestPermission(permissions)) {
            // Get local Bluetooth adapter
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // If the adapter is null, then Bluetooth is not supported
            if (mBluetoothAdapter == null) {
                showErrorSnackbar("Votre appareil ne supporte pas le bluetooth");
            }

            // After the snackbar, there is no adapter to work with, so nothing more is done.
            if (mBluetoothAdapter == null) {
                return;
            }

            if (!mBluetoothAdapter.isEnabled() && !pendingRequestEnableBt) {
                pendingRequestEnableBt = true;
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * Any current connection is dropped before the picker opens; the chosen device comes back in
     * onActivityResult under REQUEST_CONNECT_DEVICE.
     */
    private void startDeviceListActivity() {
        stopConnection();
        Intent serverIntent = new Intent(getContext(), DeviceListActivity.class);
        startActivityForResult(serverIntent,
                REQUEST_CONNECT_DEVICE);
    }

    /**
     * False both when the device has no adapter and when the adapter is switched off.
     */
    private boolean isAdapterReady() {
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }

    /**
     * Does nothing when there is no connector, so it is harmless to call twice. The device name is
     * cleared only when a connector existed.
     */
    private void stopConnection() {
        if (connector != null) {
            connector.stop();
            connector = null;
            mDeviceName = null;
        }
    }

    /**
     * Only a connector reporting STATE_CONNECTED counts; a connection that is still in progress
     * does not.
     */
    private boolean isConnected() {
        return (connector != null &&
                connector.getState() == BluetoothConnector.STATE_CONNECTED);
    }

    /**
     * Builds the device data with the placeholder name "Inconnu" and gives the connector the
     * shared handler. An IllegalArgumentException is only logged: if the constructor threw,
     * connector stays null; if connect() threw, connector is already assigned.
     */
    private void setupConnector(BluetoothDevice device) {
        stopConnection();
        try {
            BluetoothDeviceData deviceData = new BluetoothDeviceData(device, "Inconnu");
            // Create the connector and start connecting
            connector = new BluetoothConnector(deviceData, mHandler);
            connector.connect();
        } catch (IllegalArgumentException e) {
            Log.e("setupConnector", e.getMessage());
        }
    }

    /**
     * Called by the handler when the connector reports the device name.
     */
    public void setmDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

    /**
     * Changes the status message.
     *
     * @param status the new status message
     */
    public void statusChanged(String status, String buttonString, Boolean buttonEnabled) {
        // A null buttonString keeps the current label. For example, the connecting state passes
        // null and false, which disables the button but leaves its text.
        mTextStatus.setText(status);
        if (buttonString != null) {
            mButtonConnectBluetooth.setText(buttonString);
        }
        mButtonConnectBluetooth.setEnabled(buttonEnabled);
    }

    /**
     * Called when new data has been received.
     *
     * @param data the data that has been received
     */
    public void onDataReceived(String data) {
        // Nothing is reported while no callback is set. Any text containing ';' counts as a QR
        // code: "A;12" gives QRCODE, while "12345" gives BARCODE.
        if (getCallback() != null) {
            if (data.contains(";")) {
                getCallback().scanned(this, data, CodeType.QRCODE);
            } else {
                getCallback().scanned(this, data, CodeType.BARCODE);
            }
        }
    }


    /**
     * Checks if the given permissions are granted.
     * If not, requests the missing ones.
     * @return true if all permissions are granted
     */
    private boolean requestPermission(final String[] permissionsNeeded) {
        // Check Permissinons now
        List<String> permissionsList = new ArrayList<>();
        // Collects only the permissions not yet granted.
        for (String permission : permissionsNeeded) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        // Only the missing permissions are requested, and false is returned. True comes back only
        // when nothing is missing, including for an empty input.
        if (!permissionsList.isEmpty()) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_PERMISSION);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows a long snackbar with a red background and white text on the activity's content view,
     * so the fragment must be attached to an activity.
     */
    private void showErrorSnackbar(String message) {
        final Snackbar snackbar =
                Snackbar.make(getActivity().findViewById(android.R.id.content),
                        message,
                        Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(Color.RED);
        snackbar.setActionTextColor(Color.WHITE);
        TextView textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Handles the messages sent by the Bluetooth connector
     * and forwards them to the target fragment.
     */
    private static class BluetoothResponseHandler extends Handler {
        /**
         * The fragment that receives updates; setTarget replaces it when a new instance is
         * created.
         */
        private BluetoothSppScanner mFragment;

        public BluetoothResponseHandler(BluetoothSppScanner fragment) {
            mFragment = fragment;
        }

        public void setTarget(BluetoothSppScanner target) {
            mFragment = target;
        }


        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while there is no target are dropped.
            if (mFragment != null) {
                switch (msg.what) {
                    case MESSAGE_STATE_CHANGE:
                        // Only the connecting and idle states change the UI here; the connected
                        // look is set when MESSAGE_DEVICE_NAME arrives.
                        switch (msg.arg1) {
                            case BluetoothConnector.STATE_CONNECTING:
                                mFragment.statusChanged(MSG_CONNECTING, null, false);
                                break;
                            case BluetoothConnector.STATE_NONE:
                                mFragment.statusChanged(MSG_NOT_CONNECTED, BUTTON_CONNECT, true);
                                break;
                        }
                        break;
                    case MESSAGE_DEVICE_NAME:
                        // save the connected device's name
                        String connectedDeviceName = (String) msg.obj;
                        mFragment.setmDeviceName(connectedDeviceName);

                        // The name is stored so onCreateView and the saved state can restore it.
                        // The status becomes the connected prefix followed by the name.
                        mFragment.statusChanged(MSG_CONNECTED + connectedDeviceName, BUTTON_DISCONNECT, true);
                        break;
                    case MESSAGE_READ:
                        // The whole array is decoded with the platform default charset, then sent
                        // to onDataReceived to be classified.
                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        String readMessage = new String(readBuf);

                        mFragment.onDataReceived(readMessage);
                        break;
                }
            }
        }
    }

}
