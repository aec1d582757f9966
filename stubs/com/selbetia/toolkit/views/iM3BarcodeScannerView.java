// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
// The camera is a device: here the preview is a plain black view, the device's camera feature
// tells whether the camera opens, and a frame the camera would show is handed to decodeFrame,
// which reads it with ZXing and reports a found code to the listener.
package com.selbetia.toolkit.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A camera preview that looks for barcodes of the set types and reports the first one read.
 */
public class iM3BarcodeScannerView extends FrameLayout {

    /** The kinds of barcode the view can read. */
    public enum BarcodeType { QR_CODE }

    /** Hears each barcode read while the camera runs. */
    public interface OnBarcodeScannedListener {
        void onBarcodeScanned(BarcodeType barcodeType, String scanResult);
    }

    private BarcodeType[] mTypes = BarcodeType.values();
    private OnBarcodeScannedListener mListener;
    private boolean mCameraRunning;

    public iM3BarcodeScannerView(Context context) {
        this(context, null);
    }

    public iM3BarcodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setBarcodeTypes(BarcodeType... types) {
        mTypes = types;
    }

    public void setOnBarcodeScannedListener(OnBarcodeScannedListener listener) {
        mListener = listener;
    }

    /**
     * Opens the camera and starts looking for barcodes.
     *
     * @return false when the device has no camera to open.
     */
    public boolean startCamera() {
        mCameraRunning = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        return mCameraRunning;
    }

    /** Releases the camera; no more barcodes are read. */
    public void stopCamera() {
        mCameraRunning = false;
    }

    /**
     * Reads one camera frame: a barcode of the set types found in it goes to the listener.
     *
     * @return true when a barcode was read and reported.
     */
    public boolean decodeFrame(Bitmap frame) {
        if (!mCameraRunning) {
            return false;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        List<BarcodeFormat> formats = new ArrayList<>();
        for (BarcodeType type : mTypes) {
            formats.add(BarcodeFormat.valueOf(type.name()));
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            if (mListener != null) {
                mListener.onBarcodeScanned(BarcodeType.valueOf(result.getBarcodeFormat().name()), result.getText());
            }
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }
}
