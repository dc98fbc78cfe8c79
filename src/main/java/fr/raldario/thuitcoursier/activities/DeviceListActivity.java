/*
 * Fills a list with the paired Bluetooth devices, one row per device showing its name (or a
 * placeholder) and its MAC address. The addresses are kept in a list parallel to the rows, so a
 * tap maps the row position back to an address, which is put in the result intent before the
 * screen closes. The canceled result is set up front, so pressing back, or leaving any other way
 * without a tap, reports no choice.
 */
package fr.raldario.thuitcoursier.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fr.raldario.thuitcoursier.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices. Tapping one returns its MAC address in EXTRA_DEVICE_ADDRESS
 * with RESULT_OK; leaving without a choice returns RESULT_CANCELED.
 */
public class DeviceListActivity extends ThuitCoursierActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Addresses in the order of the rows.
     */
    private final List<String> mAddresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle(R.string.device_list_title);
        // Set before any tap so every exit without a choice reports cancel; a tap replaces it with
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        List<String> labels = new ArrayList<>();
        // getDefaultAdapter returns null on a device without Bluetooth, which leaves the list
        // empty so the empty view shows.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The caller has already checked the Bluetooth permissions and that the adapter is on.
        if (bluetoothAdapter != null) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                String name = device.getName();
                labels.add((name == null ? getString(R.string.device_list_unknown_name) : name)
                        + "\n" + device.getAddress());
                // Added in the same loop as its label, so index i of mAddresses matches row i of
                // the adapter.
                mAddresses.add(device.getAddress());
            }
        }

        ListView list = findViewById(R.id.device_list);
        list.setEmptyView(findViewById(R.id.device_list_empty));
        list.setAdapter(new ArrayAdapter<>(this, R.layout.row_device, R.id.row_device_label, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
