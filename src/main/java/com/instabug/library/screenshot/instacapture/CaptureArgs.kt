/*
 * Bundles the mode, activity and callback that ScreenshotRequest.create turns into a request.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import com.instabug.library.screenshot.ScreenshotCaptor

internal class CaptureArgs(
    @ScreenshotMode
    val mode: Int,
    val activity: Activity,
    val listener: ScreenshotCaptor.CapturingCallback
)
