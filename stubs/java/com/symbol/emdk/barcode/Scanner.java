/*
 * Stand-in for com.symbol.emdk.barcode.Scanner of the Zebra EMDK for Android, which no package
 * registry serves. It keeps only the members ZebraScanner calls, plus playRead, which plays the
 * device: the trigger reads a code and the scanner with a pending read hands it to its data
 * listeners, as the device does.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Scanner {

    /**
     * Receives the data of each completed read.
     */
    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    /**
     * HARD: the device's trigger key starts the read; SOFT_ONCE: read() starts one read at once.
     */
    public enum TriggerType {
        HARD,
        SOFT_ONCE
    }

    /**
     * The scanners handed out by a BarcodeManager and not released yet.
     */
    private static final List<Scanner> sDevices = new CopyOnWriteArrayList<>();

    public TriggerType triggerType = TriggerType.HARD;

    private final List<DataListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mEnabled;
    private boolean mReadPending;
    private boolean mReleased;

    Scanner() {
        sDevices.add(this);
    }

    public void addDataListener(DataListener listener) {
        mListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        mListeners.remove(listener);
    }

    public void enable() throws ScannerException {
        checkNotReleased();
        mEnabled = true;
    }

    /**
     * A pending read is dropped with the scanner.
     */
    public void disable() throws ScannerException {
        checkNotReleased();
        mEnabled = false;
        mReadPending = false;
    }

    /**
     * Submits one read, completed by the next code the trigger reads.
     */
    public void read() throws ScannerException {
        checkNotReleased();
        if (!mEnabled) {
            throw new ScannerException("Le scanner n'est pas activé");
        }
        if (mReadPending) {
            throw new ScannerException("Une lecture est déjà en attente");
        }
        mReadPending = true;
    }

    public void cancelRead() throws ScannerException {
        checkNotReleased();
        mReadPending = false;
    }

    public boolean isReadPending() {
        return mReadPending;
    }

    public void release() throws ScannerException {
        checkNotReleased();
        releaseDevice();
    }

    void releaseDevice() {
        mReleased = true;
        mEnabled = false;
        mReadPending = false;
        sDevices.remove(this);
    }

    private void checkNotReleased() throws ScannerException {
        if (mReleased) {
            throw new ScannerException("Le scanner a été libéré");
        }
    }

    /**
     * Plays the device: the trigger reads pData, of symbology pLabelType. Each enabled scanner
     * with a pending read completes it, then hands the data to its listeners on the calling
     * thread (the EMDK calls them on a thread of its own); the read is no longer pending, so the
     * listener submits the next one. Returns false when no scanner was waiting for a read, in
     * which case the device drops it.
     */
    public static boolean playRead(String pData, ScanDataCollection.LabelType pLabelType) {
        boolean delivered = false;
        for (Scanner scanner : sDevices) {
            if (scanner.mEnabled && scanner.mReadPending) {
                scanner.mReadPending = false;
                ArrayList<ScanDataCollection.ScanData> scanData = new ArrayList<>();
                scanData.add(new ScanDataCollection.ScanData(pData, pLabelType));
                ScanDataCollection collection = new ScanDataCollection(ScannerResults.SUCCESS, scanData);
                for (DataListener listener : scanner.mListeners) {
                    listener.onData(collection);
                }
                delivered = true;
            }
        }
        return delivered;
    }
}
