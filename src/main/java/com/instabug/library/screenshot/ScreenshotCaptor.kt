package com.instabug.library.screenshot

import android.app.Activity
import android.graphics.Bitmap

/**
 * Captures a masked screenshot of an activity; the result arrives through the listener.
 */
interface ScreenshotCaptor {

    /**
     * mode picks the capture strategy; see ScreenshotMode for its values.
     */
    fun capture(mode: Int, activity: Activity, listener: CapturingCallback)

    interface CapturingCallback {
        fun onCapturingSuccess(bitmap: Bitmap)

        fun onCapturingFailure(throwable: Throwable)
    }
}
