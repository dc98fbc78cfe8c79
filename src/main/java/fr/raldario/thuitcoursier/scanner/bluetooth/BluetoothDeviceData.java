package fr.raldario.thuitcoursier.scanner.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * The device a BluetoothConnector talks to: the paired reader, the name to show for it and the
 * serial port profile it is reached through.
 */
public class BluetoothDeviceData {

    /**
     * Serial Port Profile, the service Bluetooth barcode readers offer.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice mDevice;
    private final String mName;

    /**
     * pDefaultName is the name kept when the device does not give one.
     *
     * @throws IllegalArgumentException when pDevice is null
     */
    public BluetoothDeviceData(BluetoothDevice pDevice, String pDefaultName) {
        if (pDevice == null) {
            throw new IllegalArgumentException("Aucun appareil bluetooth");
        }
        mDevice = pDevice;
        String name = pDevice.getName();
        mName = (name == null || name.isEmpty()) ? pDefaultName : name;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mName;
    }

    public UUID getUuid() {
        return SPP_UUID;
    }
}
