/*
 * Decodes codes from the camera preview with the ZXing DecoratedBarcodeView, as a Scanner
 * fragment. It needs both CAMERA and ACCESS_FINE_LOCATION. start() requests them, showing a
 * rationale snackbar when the system says one is due, and onResume and onRequestPermissionsResult
 * switch between the preview and a retry button depending on whether both are granted. Continuous
 * decoding feeds barcodeResult, which drops a repeat of the previous code and reports the rest to
 * the callback as QR codes or barcodes.
 */
package fr.raldario.thuitcoursier.scanner.camera;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.scanner.Scanner;

import java.util.List;

/**
 * Scanner with camera input.
 *
 * @see Scanner
 */
public class CameraScanner extends Scanner implements BarcodeCallback {

    public static final String TAG = "fr.raldario.thuitcoursier.scanner.camera.CameraScanner";

    /**
     * Id for requesting camera permission.
     */
    private static final int REQUEST_PERMISSION = 0;

    /**
     * Order matters: every check reads index 0 (camera) and index 1 (location).
     */
    private static String[] PERMISSIONS = new String[] {
            android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION
    };


    /**
     * Kept so that a second rationale is not stacked while one is showing, and so that onDestroy
     * can dismiss it.
     */
    private Snackbar mRationalSnackbar;


    private DecoratedBarcodeView mCameraScanner;
    private Button mButtonShowCamera;

    /**
     * Text of the last reported code. A code identical to it is ignored, so the same code scanned
     * twice in a row is reported once until a different one is read.
     */
    private String mLastCode;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.scanner_camera, container, false);
        mCameraScanner = v.findViewById(R.id.tour_input_camera);
        mButtonShowCamera = v.findViewById(R.id.tour_button_show_camera);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCameraScanner.setStatusText("");

        // Registers this fragment for every decode; the preview itself only runs after onResume
        // calls resume().
        mCameraScanner.decodeContinuous(this);

        // The button is only visible while permissions are missing, and tapping it runs the
        // request again.
        mButtonShowCamera.setOnClickListener(v -> {
            start();
        });

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        start();
    }

    private void start() {
        // Does nothing when both permissions are already granted; the preview is then shown by
        // onResume.
        if (ActivityCompat.checkSelfPermission(getActivity(), PERMISSIONS[0]) !=
                PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), PERMISSIONS[1]) !=
                PackageManager.PERMISSION_GRANTED) {
            // Camera permission has not been granted yet. Request it directly.
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        // The system asks for a rationale when either permission was denied before; the request is
        // then made only when the user taps the snackbar action.
        if (shouldShowRequestPermissionRationale(PERMISSIONS[0])
                || shouldShowRequestPermissionRationale(PERMISSIONS[1])) {

            // Avoids showing a second indefinite snackbar on top of one that is still visible.
            if (mRationalSnackbar == null || !mRationalSnackbar.isShown()) {
                // Provide an additional rationale to the user if the permission was not granted
                // and the user would benefit from additional context for the use of the permission.
                // For example if the user has previously denied the permission.
                mRationalSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                        R.string.permission_label_camera_rationale_scan, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, view -> requestPermissions(PERMISSIONS, REQUEST_PERMISSION));
                mRationalSnackbar.setActionTextColor(Color.WHITE);

                View view = mRationalSnackbar.getView();
                view.setBackgroundColor(getResources().getColor(R.color.primary));
                TextView textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);

                mRationalSnackbar.show();
            }
        } else {
            // Camera permission has not been granted yet. Request it directly.
            requestPermissions(PERMISSIONS, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            // If user interaction was interrupted, the permission request is cancelled and you
            // receive empty arrays.
            return;
        }
        if (requestCode == REQUEST_PERMISSION) {
            // Both permissions must be granted; if either is denied, the preview is hidden and the
            // retry button is shown.
            if (allGranted(grantResults)) {
                // Camera permission has been granted, preview can be displayed
                mButtonShowCamera.setVisibility(View.GONE);
                mCameraScanner.setVisibility(View.VISIBLE);
            } else {
                mCameraScanner.setVisibility(View.GONE);
                mButtonShowCamera.setVisibility(View.VISIBLE);
                showErrorSnackbar(getString(R.string.permission_error_camera));
            }
        } else {
            // Request codes other than this scanner's go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns true for an empty array, but the caller has already returned early on empty results.
     */
    private static boolean allGranted(int grantResults[]) {
        for (int result : grantResults ) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the camera only when both permissions are granted; otherwise the retry button is
        // shown in place of the preview.
        if (ActivityCompat.checkSelfPermission(getActivity(), PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
            mButtonShowCamera.setVisibility(View.GONE);
            mCameraScanner.setVisibility(View.VISIBLE);
            mCameraScanner.resume();
        } else {
            mCameraScanner.setVisibility(View.GONE);
            mButtonShowCamera.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses only under the same condition in which onResume started the camera.
        if (ActivityCompat.checkSelfPermission(getActivity(), PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
            mCameraScanner.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRationalSnackbar != null && mRationalSnackbar.isShown()) {
            mRationalSnackbar.dismiss();
        }
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        final String resultString = result.getText();
        // Only an exact repeat of the previous code is dropped; mLastCode is updated before the
        // callback check, so a code read while there is no callback still counts as last.
        if (mLastCode != null && mLastCode.equals(resultString)) return;
        mLastCode = resultString;
        if (getCallback() != null) {
            // The QR_CODE format gives QRCODE; every other ZXing format is reported as BARCODE.
            if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
                getCallback().scanned(this, resultString, CodeType.QRCODE);
            } else {
                getCallback().scanned(this, resultString, CodeType.BARCODE);
            }
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }

    /**
     * Does nothing; the camera is stopped through onPause instead.
     */
    @Override
    public void stop() {

    }

    /**
     * Shows a long snackbar with a red background and white text on the activity's content view;
     * the fragment must be attached.
     */
    private void showErrorSnackbar(String message) {
        final Snackbar snackbar =
                Snackbar.make(getActivity().findViewById(android.R.id.content),
                        message,
                        Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(Color.RED);
        snackbar.setActionTextColor(Color.WHITE);
        TextView textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

}
