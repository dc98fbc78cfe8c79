package fr.raldario.thuitcoursier.scanner;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base of the scanner fragments (Bluetooth SPP, camera, Honeywell, Zebra). A scanner reports each
 * code it reads to its callback, which is the activity hosting it when that activity implements
 * ScanCallback.
 */
public abstract class Scanner extends Fragment {

    /**
     * QRCODE for a two-dimensional code carrying fields, BARCODE for a plain one-dimensional code.
     * Each scanner decides it its own way (decoded format, label type or content).
     */
    public enum CodeType {
        QRCODE,
        BARCODE
    }

    /**
     * Interface à implementer par l'activity qui accueille un scanner.
     * La callback scanned() est appelée pour chaque code lu.
     */
    public interface ScanCallback {
        void scanned(Scanner scanner, String data, CodeType type);
    }

    private ScanCallback mCallback;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Re-attached after a recreation, the fragment finds the new host the same way.
        if (context instanceof ScanCallback) {
            mCallback = (ScanCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, reads are no longer reported to the activity that hosted it.
        mCallback = null;
    }

    /**
     * Null while the fragment is not attached to a host implementing ScanCallback.
     */
    public ScanCallback getCallback() {
        return mCallback;
    }

    /**
     * Releases the reader. Called by the host when it leaves for good.
     */
    public abstract void stop();
}
