/*
 * Captures the current activity's window as a full-size bitmap by drawing its decor view on the
 * main thread, while the calling thread blocks until the result is ready. The outcome always goes
 * to the callback, either the bitmap or the failure. A missing activity is also reported as a
 * failure.
 */
package com.instabug.library.screenshot

import android.graphics.Bitmap
import android.graphics.Canvas
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.ExecutionException

/**
 * Draws the current activity's window into a bitmap on the main thread, while the calling
 * thread waits for it.
 */
class LegacyScreenshotCaptor private constructor() {

    fun capture(callback: ScreenshotCaptor.CapturingCallback) {
        // runCatching collects both a missing activity and drawing errors. Errors thrown inside
        // the task come wrapped in ExecutionException, and that wrapper is removed so the callback
        // gets the original cause.
        runCatching {
            PoolProvider.submitMainThreadTask {
                val activity = InstabugInternalTrackingDelegate.getInstance().currentActivity
                    ?: throw IllegalStateException("Can't capture screenshot due to null activity")
                val decorView = activity.window.decorView
                // The bitmap takes the decor view's current width and height in ARGB_8888, and the
                // view draws itself onto it through a Canvas.
                Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
                    .also { decorView.draw(Canvas(it)) }
            }.get()
        }.onSuccess(callback::onCapturingSuccess)
            .onFailure { callback.onCapturingFailure((it as? ExecutionException)?.cause ?: it) }
    }

    companion object {
        /**
         * The single shared instance; the private constructor prevents any other.
         */
        private val instance = LegacyScreenshotCaptor()

        @JvmStatic
        fun getInstance(): LegacyScreenshotCaptor = instance
    }
}
