/*
 * Stand-in for com.symbol.emdk.EMDKManager of the Zebra EMDK for Android (Zebra mobile
 * computers), which no package registry serves. It keeps only the members ZebraScanner calls. The
 * device's part (the hardware trigger reading a code) is played with
 * com.symbol.emdk.barcode.Scanner.playRead.
 */
package com.symbol.emdk;

import android.content.Context;

import com.symbol.emdk.barcode.BarcodeManager;

public final class EMDKManager {

    /**
     * Told when the EMDK service is ready, and when it goes away.
     */
    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    public enum FEATURE_TYPE {
        BARCODE
    }

    private BarcodeManager mBarcodeManager;

    private EMDKManager() {
    }

    /**
     * The stand-in has no service to bind to: the listener is opened at once, on the calling
     * thread.
     */
    public static void getEMDKManager(Context context, EMDKListener listener) {
        listener.onOpened(new EMDKManager());
    }

    /**
     * The BARCODE feature is a BarcodeManager, one per EMDKManager.
     */
    public Object getInstance(FEATURE_TYPE featureType) {
        if (mBarcodeManager == null) {
            mBarcodeManager = new BarcodeManager();
        }
        return mBarcodeManager;
    }

    /**
     * Releases the features handed out: their scanners no longer read.
     */
    public void release() {
        if (mBarcodeManager != null) {
            mBarcodeManager.release();
            mBarcodeManager = null;
        }
    }
}
