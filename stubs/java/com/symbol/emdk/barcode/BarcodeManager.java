/*
 * Stand-in for com.symbol.emdk.barcode.BarcodeManager of the Zebra EMDK for Android, which no
 * package registry serves. It keeps only the members ZebraScanner calls: the device has one
 * scanner, its internal imager.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BarcodeManager {

    private static final ScannerInfo INTERNAL_IMAGER = new ScannerInfo();

    private final List<Scanner> mDevices = new ArrayList<>();

    public BarcodeManager() {
    }

    public List<ScannerInfo> getSupportedDevicesInfo() {
        return Collections.singletonList(INTERNAL_IMAGER);
    }

    /**
     * A new Scanner object for the given device, or null for a device this one does not have.
     */
    public Scanner getDevice(ScannerInfo scannerInfo) {
        if (scannerInfo != INTERNAL_IMAGER) {
            return null;
        }
        Scanner scanner = new Scanner();
        mDevices.add(scanner);
        return scanner;
    }

    /**
     * Called by EMDKManager.release.
     */
    public void release() {
        for (Scanner scanner : mDevices) {
            scanner.releaseDevice();
        }
        mDevices.clear();
    }
}
