/*
 * Camera screen that reads one QR code and returns it to the caller as "scan_result" with
 * RESULT_OK, then closes. The camera runs only between onResume and onPause, and the red scan line
 * is animated only while the camera is running. When the camera fails to start, a dialog that
 * cannot be dismissed offers retry, which can repeat, or cancel. Cancel finishes without setting a
 * result, so the caller receives the default cancelled result.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selbetia.toolkit.views.iM3BarcodeScannerView;
import com.tsc.passconnect.R;

public class ScanActivity extends BaseActivity {
    iM3BarcodeScannerView scannerView;
    ImageView redBar;
    Animation fadeAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scan_activity);

        // Set the title of the activity
        setTitle(R.string.title_scan_barcode);

        // Camera view
        scannerView = (iM3BarcodeScannerView) findViewById(R.id.camera_view);
        // Restricts the scanner to QR codes, so other barcode types do not trigger the listener.
        scannerView.setBarcodeTypes(iM3BarcodeScannerView.BarcodeType.QR_CODE);
        scannerView.setOnBarcodeScannedListener(new iM3BarcodeScannerView.OnBarcodeScannedListener() {
            @Override
            public void onBarcodeScanned(iM3BarcodeScannerView.BarcodeType barcodeType, String scanResult) {
                // Stop scan line animation
                redBar.clearAnimation();

                // Go back with the scan result
                Intent intent = new Intent();
                intent.putExtra("scan_result", scanResult);
                setResult(RESULT_OK, intent);
                // Finishing right after setResult returns the first scan only.
                finish();
            }
        });

        // Scan line
        redBar = (ImageView) findViewById(R.id.img_barcode_red_bar);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_in);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the camera is reopened after each pause. It is released in
        // onPause.
        if (!scannerView.startCamera()) {
            // Show error if camera failed to open and prompt to retry
            showCameraErrorDialog();
        } else {
            // Only animate if camera is active
            redBar.startAnimation(fadeAnimation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
        redBar.clearAnimation();
    }

    /**
     * Each failed retry opens a fresh dialog, so the user loops until the camera opens or they
     * cancel. setCancelable(false) forces one of the two buttons to be chosen.
     */
    final void showCameraErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.scan_camera_error_title)
                .setMessage(R.string.scan_camera_error_message)
                .setPositiveButton(R.string.retry, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!scannerView.startCamera()) {
                            // Show error again if camera failed to open and prompt to retry
                            showCameraErrorDialog();
                        } else {
                            // Only animate if camera is active
                            redBar.startAnimation(fadeAnimation);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
