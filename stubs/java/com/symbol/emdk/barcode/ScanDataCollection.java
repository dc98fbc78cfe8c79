/*
 * Stand-in for com.symbol.emdk.barcode.ScanDataCollection of the Zebra EMDK for Android, which no
 * package registry serves: what one read hands to Scanner.DataListener.onData.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public final class ScanDataCollection {

    /**
     * The symbology of a code: QRCODE for a QR code, CODE128 for a one-dimensional one.
     */
    public enum LabelType {
        QRCODE,
        CODE128
    }

    /**
     * One decoded code.
     */
    public static final class ScanData {

        private final String mData;
        private final LabelType mLabelType;

        ScanData(String data, LabelType labelType) {
            mData = data;
            mLabelType = labelType;
        }

        public String getData() {
            return mData;
        }

        public LabelType getLabelType() {
            return mLabelType;
        }
    }

    private final ScannerResults mResult;
    private final ArrayList<ScanData> mScanData;

    ScanDataCollection(ScannerResults result, ArrayList<ScanData> scanData) {
        mResult = result;
        mScanData = scanData;
    }

    public ScannerResults getResult() {
        return mResult;
    }

    public ArrayList<ScanData> getScanData() {
        return mScanData;
    }
}
