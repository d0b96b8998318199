package com.instabug.library.screenshot.instacapture

import android.app.Activity
import com.instabug.library.screenshot.ScreenshotCaptor

/**
 * Builds a masked-screenshot request and queues it on the screenshot executor.
 */
internal object ScreenshotCaptorImpl : ScreenshotCaptor {

    override fun capture(@ScreenshotMode mode: Int, activity: Activity, listener: ScreenshotCaptor.CapturingCallback) {
        // Returns after handing the request off. The listener later receives the bitmap or the
        // failure.
        ScreenshotRequestExecutor.execute(ScreenshotRequest.create(CaptureArgs(mode, activity, listener)))
    }
}
