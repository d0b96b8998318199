/*
 * Capture strategy that hands the activity and callback to
 * RequestPermissionActivityLauncher.start, so the screenshot result arrives through that launcher
 * rather than from this call.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import com.instabug.library.internal.video.RequestPermissionActivityLauncher
import com.instabug.library.screenshot.ScreenshotCaptor

object MediaProjectionCaptureStrategy : BaseCaptureStrategy() {
    override fun doCapture(
            activity: Activity,
            callback: ScreenshotCaptor.CapturingCallback
    ) {
        RequestPermissionActivityLauncher.start(activity, false, true, callback)
    }
}
