/*
 * Capture strategy that delegates the screenshot to the shared LegacyScreenshotCaptor instance,
 * passing the callback straight through and not using the activity.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import com.instabug.library.screenshot.LegacyScreenshotCaptor
import com.instabug.library.screenshot.ScreenshotCaptor

object LegacyCaptureStrategy : BaseCaptureStrategy() {
    override fun doCapture(activity: Activity, callback: ScreenshotCaptor.CapturingCallback) {
        LegacyScreenshotCaptor.getInstance()
            .capture(callback)
    }
}
