/*
 * Receives the PixelCopy result for one capture and finishes its Observable. Success emits the
 * filled bitmap and failure emits an error; either way, the hidden views are restored on the main
 * thread.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.InstabugSDKLogger;

import io.reactivex.ObservableEmitter;

import java.util.HashMap;

class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {

    /**
     * These fields carry one capture's state from PixelCopyCapture.requestPixelCopy into the
     * asynchronous callback.
     */
    final Activity activity;
    final Bitmap bitmap;
    final ObservableEmitter emitter;
    final HashMap views;

    PixelCopyListener(Activity activity, Bitmap bitmap, ObservableEmitter emitter, HashMap views) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.emitter = emitter;
        this.views = views;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        if (copyResult == PixelCopy.SUCCESS) {
            // Overlay windows are painted onto the copy only when the dialog capture setting is
            // on.
            if (SettingsManager.getInstance().getShouldCaptureDialog()) {
                PixelCopyCapture.drawOverlaysOnBitmap(activity, copyResult, bitmap);
            }

            PixelCopyCapture.restoreViewsOnMainThread(views);
            emitter.onNext(bitmap);
        } else {
            // The bitmap is recycled before the error is emitted, since no subscriber will receive
            // it.
            bitmap.recycle();
            String errorMsg = "Something went wrong while capturing screenshot using PixelCopy.request resultCode: " + copyResult;
            InstabugSDKLogger.e("IBG-Core", errorMsg);
            emitter.onError(new Exception(errorMsg));

            PixelCopyCapture.restoreViewsOnMainThread(views);
        }
    }
}
