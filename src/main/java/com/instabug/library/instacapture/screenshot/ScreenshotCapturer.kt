package com.instabug.library.instacapture.screenshot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.instabug.library.instacapture.screenshot.pixelcopy.PixelCopyCapture

/**
 * Captures the activity's window through PixelCopy, blocking the calling thread (never the main
 * thread) until the first bitmap arrives.
 */
object ScreenshotCapturer {

    /**
     * Throws if the first item isn't a Bitmap. blockingFirst throws when the stream ends empty or
     * fails.
     */
    @JvmStatic
    fun capture(activity: Activity, ignoredIds: IntArray?): BitmapDrawable =
        BitmapDrawable(activity.resources, PixelCopyCapture.captureScreenshot(activity, ignoredIds).blockingFirst() as Bitmap)
}
