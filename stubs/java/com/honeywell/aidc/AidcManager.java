/*
 * Stand-in for com.honeywell.aidc.AidcManager of the Honeywell AIDC SDK (Honeywell mobile
 * computers), which no package registry serves. It keeps only the members HoneywellScanner calls.
 * The device's part (a decoded read) is played with BarcodeReader.playRead.
 */
package com.honeywell.aidc;

import android.content.Context;

public final class AidcManager {

    /**
     * Called once the manager is connected to the scanning service.
     */
    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    private AidcManager() {
    }

    /**
     * The stand-in has no service to bind to: the callback gets its manager at once, on the
     * calling thread.
     */
    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    /**
     * A reader of the device's internal imager.
     */
    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }

    /**
     * Disconnects from the scanning service; the stand-in has none.
     */
    public void close() {
    }
}
