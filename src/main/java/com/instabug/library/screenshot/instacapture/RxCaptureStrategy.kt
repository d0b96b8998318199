/*
 * Captures the activity directly with ScreenshotCapturer and the ignored-view ids, without
 * BaseCaptureStrategy's settings check or recording stop.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import com.instabug.library.instacapture.screenshot.ScreenshotCapturer
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.screenshot.ScreenshotCaptor
import com.instabug.library.util.InstabugSDKLogger

object RxCaptureStrategy : CaptureStrategy {
    override fun capture(activity: Activity, callback: ScreenshotCaptor.CapturingCallback) {
        // An exception goes to onCapturingFailure; a null capture result or null bitmap calls
        // neither callback method.
        val result = runCatching {
            ScreenshotCapturer.capture(activity, CoreServiceLocator.getIgnoredViewsIds())?.bitmap
        }
        if (result.isFailure) {
            InstabugSDKLogger.v("IBG-Core", "something went wrong while capturing screenshot using rxjava")
        }

        result.onFailure(callback::onCapturingFailure)
                .onSuccess { bitmap ->
                    bitmap?.let {
                        callback.onCapturingSuccess(it)
                    }
                }
    }
}
