package com.instabug.library.internal.video

import android.app.Activity
import android.content.Intent
import com.instabug.library.screenshot.ScreenshotCaptor

object RequestPermissionActivityLauncher {

    /** The callback of the one screen capture being asked for. */
    @Volatile
    internal var pendingCallback: ScreenshotCaptor.CapturingCallback? = null

    /**
     * Opens [RequestPermissionActivity] over [activity] to ask the user for screen capture; the one
     * frame captured, or the refusal, goes to [callback]. The callers ask for a screenshot
     * (isRecording false, isScreenshot true), the only capture this activity makes.
     */
    @JvmStatic
    fun start(
        activity: Activity,
        @Suppress("UNUSED_PARAMETER") isRecording: Boolean,
        @Suppress("UNUSED_PARAMETER") isScreenshot: Boolean,
        callback: ScreenshotCaptor.CapturingCallback
    ) {
        // Set before the activity starts. A second start before the result replaces the first
        // callback, which then gets nothing.
        pendingCallback = callback
        activity.startActivity(Intent(activity, RequestPermissionActivity::class.java))
    }
}
