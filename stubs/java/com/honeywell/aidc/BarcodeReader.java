/*
 * Stand-in for com.honeywell.aidc.BarcodeReader of the Honeywell AIDC SDK, which no package
 * registry serves. It keeps only the members HoneywellScanner calls, plus playRead, which plays
 * the device: a code decoded by the imager is delivered to the listeners of the reader that holds
 * the claim, as the device does.
 */
package com.honeywell.aidc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BarcodeReader {

    /**
     * Receives the reads and the failed reads of a claimed reader.
     */
    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    /**
     * The device has one imager: the reader that claimed it last gets the reads.
     */
    private static volatile BarcodeReader sClaimant;

    private final List<BarcodeListener> mListeners = new CopyOnWriteArrayList<>();

    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
        mListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Ignored by the stand-in, which reads every symbology.
     */
    public void setProperties(Map<String, Object> properties) {
    }

    /**
     * Takes the imager; a reader claimed earlier no longer gets the reads.
     */
    public void claim() throws ScannerUnavailableException {
        sClaimant = this;
    }

    /**
     * Gives the imager back, if this reader holds it: until the next claim no reader gets the
     * reads.
     */
    public void release() {
        if (sClaimant == this) {
            sClaimant = null;
        }
    }

    /**
     * Ends the reader; the stand-in gives its claim back.
     */
    public void close() {
        release();
    }

    public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    /**
     * Software trigger: true while the on-screen trigger is held. Like aim and light, it needs the
     * claim.
     */
    public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    private void checkClaimed() throws ScannerNotClaimedException {
        if (sClaimant != this) {
            throw new ScannerNotClaimedException("Le lecteur n'est pas réservé");
        }
    }

    /**
     * Plays the device: the imager decodes pData (hardware trigger, or the software trigger held
     * through decode(true)) and the reader holding the claim passes it to its listeners. They are
     * called on the calling thread (the SDK calls them on a thread of its own). Returns false when no reader holds the claim, in
     * which case the device drops the read.
     */
    public static boolean playRead(String pData) {
        BarcodeReader reader = sClaimant;
        if (reader == null) {
            return false;
        }
        BarcodeReadEvent event = new BarcodeReadEvent(pData);
        for (BarcodeListener listener : reader.mListeners) {
            listener.onBarcodeEvent(event);
        }
        return true;
    }
}
