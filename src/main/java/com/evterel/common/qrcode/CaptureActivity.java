package com.evterel.common.qrcode;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.evterel.common.qrcode.zxing.view.ViewfinderView;
import com.evterel.component.base.RxBaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * Base of the scan screen. There is no camera preview here: codes come from pictures picked in the
 * gallery and decoded with QrUtils, then handed to handleDecode.
 */
public abstract class CaptureActivity extends RxBaseActivity {

    private boolean flashOn;

    public abstract SurfaceView getSurfaceView();

    public abstract ViewfinderView getViewFinderView();

    /**
     * A code was read.
     */
    public abstract void handleResult(String text, BarcodeFormat barcodeFormat);

    /**
     * Nothing could be read.
     */
    public void handleFail() {
    }

    /**
     * Passes a decoded code on, or reports a failure when result is null.
     */
    public void handleDecode(Result result, Bitmap barcode) {
        if (result == null) {
            handleFail();
        } else {
            handleResult(result.getText(), result.getBarcodeFormat());
        }
    }

    /**
     * Readies the screen for the next code.
     */
    public void restartPreview() {
        ViewfinderView viewfinderView = getViewFinderView();
        if (viewfinderView != null) {
            viewfinderView.invalidate();
        }
    }

    /**
     * Remembers the flash state; without a camera there is no light to switch.
     */
    public void toggleFlashLight() {
        flashOn = !flashOn;
    }

    public boolean isFlashOn() {
        return flashOn;
    }
}
