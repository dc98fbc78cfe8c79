/*
 * Stand-in for com.honeywell.aidc.BarcodeReadEvent of the Honeywell AIDC SDK, which no package
 * registry serves: the code read by the imager, as BarcodeReader.playRead delivers it.
 */
package com.honeywell.aidc;

public final class BarcodeReadEvent {

    private final String mBarcodeData;

    BarcodeReadEvent(String barcodeData) {
        mBarcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return mBarcodeData;
    }
}
