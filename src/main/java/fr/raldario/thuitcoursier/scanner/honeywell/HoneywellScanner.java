/*
 * Connects a Honeywell AIDC barcode reader to the app's Scanner fragment contract and reports each
 * read to the Scanner callback. onCreate starts creating the AidcManager asynchronously, and its
 * callback builds the reader, registers this fragment as its listener, enables QR decoding and
 * claims the reader. The on-screen button scans only while held. onResume and onPause claim and
 * release the reader, and stop, run from onDestroy, closes both reader and manager. Both fields
 * stay null until the callback runs and again after stop.
 */
package fr.raldario.thuitcoursier.scanner.honeywell;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;

import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.scanner.Scanner;

import java.util.HashMap;
import java.util.Map;

public class HoneywellScanner extends Scanner implements BarcodeReader.BarcodeListener {

    public static final String TAG = HoneywellScanner.class.getCanonicalName();

    private Button mButtonScan;
    private AidcManager mManager;
    private BarcodeReader mBarcodeReader;
    private Snackbar mRationalSnackbar;

    public HoneywellScanner() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AidcManager.create(getContext(), new AidcManager.CreatedCallback() {

            @Override
            public void onCreated(AidcManager aidcManager) {
                // This runs later than onCreate, so any lifecycle or touch code reached first sees
                // null fields and skips the reader.
                mManager = aidcManager;

                mBarcodeReader = mManager.createBarcodeReader();
                mBarcodeReader.addBarcodeListener(HoneywellScanner.this);

                Map<String, Object> properties = new HashMap<String, Object>();
                // Enable QR code decoding
                properties.put("DEC_QR_ENABLED", true);
                mBarcodeReader.setProperties(properties);

                try {
                    // Claiming takes the reader for this app; if it is unavailable the failure is
                    // only logged, and the button's reader calls may then fail, which the touch
                    // listener ignores.
                    mBarcodeReader.claim();
                } catch (ScannerUnavailableException e) {
                    Log.e("claim", e.toString());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.scanner_building, container, false);

        mButtonScan = view.findViewById(R.id.tour_button_scan);
        mButtonScan.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Until the AidcManager callback has run, and once stopped, there is no reader.
                if (mBarcodeReader == null) {
                    return true;
                }
                try {
                    // A press turns aiming, illumination and decoding on and a release turns them
                    // off, so a scan lasts only as long as the finger is down; other actions such
                    // as moves change nothing.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mBarcodeReader.aim(true);
                        mBarcodeReader.light(true);
                        mBarcodeReader.decode(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mBarcodeReader.aim(false);
                        mBarcodeReader.light(false);
                        mBarcodeReader.decode(false);
                    }
                } catch (ScannerNotClaimedException | ScannerUnavailableException e) {
                    // Fail silently
                }
                // Returning true consumes every event, including those ignored above, so the
                // Button's own touch handling never runs.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBarcodeReader != null) {
            try {
                // This claims again what onPause released; before the AidcManager callback has run
                // the reader is null, and the callback does its own claim.
                mBarcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                Log.e("claim", e.toString());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Other screens and apps can claim the reader until onResume claims it again.
        if (mBarcodeReader != null) {
            mBarcodeReader.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
    }

    @Override
    public void stop() {
        if (mBarcodeReader != null) {
            // The listener is removed before closing so no further read events reach this
            // fragment, and nulling both fields makes a second stop a no-op and turns the touch
            // handler into a no-op.
            mBarcodeReader.removeBarcodeListener(this);
            mBarcodeReader.close();
            mBarcodeReader = null;
        }
        if (mManager != null) {
            mManager.close();
            mManager = null;
        }
    }

    @Override
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {
        // The reader's event is handed to the UI thread so the callback runs there; without a
        // callback the read is dropped.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (getCallback() != null) {
                    // The kind is inferred from the text, not the symbology: data containing a
                    // semicolon, such as "A;B", is reported as QRCODE, and data without one, such
                    // as "12345", as BARCODE.
                    if (barcodeReadEvent.getBarcodeData().contains(";")) {
                        getCallback().scanned(HoneywellScanner.this, barcodeReadEvent.getBarcodeData(), CodeType.QRCODE);
                    } else {
                        getCallback().scanned(HoneywellScanner.this, barcodeReadEvent.getBarcodeData(), CodeType.BARCODE);
                    }
                }
            }
        });
    }

    /**
     * Failed decodes are not reported to the callback.
     */
    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
    }
}
