/*
 * Chooses a capture strategy from the screenshot mode and wraps each capture in shared pre-steps
 * and error handling. strategyFor yields null while media-projection screenshots are disabled in
 * settings; otherwise mode 0 or 1 picks one of two singleton subclasses. capture skips finishing
 * activities, stops an active screen recording, then hands off to the subclass's doCapture.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import com.instabug.library.core.eventbus.AutoScreenRecordingEventBus
import com.instabug.library.internal.video.ScreenRecordingServiceAction
import com.instabug.library.screenshot.ScreenshotCaptor
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.InstabugSDKLogger

abstract class BaseCaptureStrategy : CaptureStrategy {

    companion object {

        /**
         * Example: with the setting enabled, mode 1 returns LegacyCaptureStrategy; with it
         * disabled, the result is null even for mode 0.
         */
        fun strategyFor(@ScreenshotMode screenshotMode: Int): CaptureStrategy? {
            return if (isMediaProjectionEnabled()) createStrategy(screenshotMode) else null
        }

        private fun isMediaProjectionEnabled(): Boolean {
            return SettingsManager.getInstance().isScreenshotByMediaProjectionEnabled
        }

        // 0: media projection, 1: legacy
        private fun createStrategy(@ScreenshotMode screenshotMode: Int): BaseCaptureStrategy? {
            return when (screenshotMode) {
                0 -> MediaProjectionCaptureStrategy
                1 -> LegacyCaptureStrategy
                else -> null
            }
        }
    }

    override fun capture(activity: Activity, callback: ScreenshotCaptor.CapturingCallback) {
        InstabugSDKLogger.d("IBG-Core", "start capture screenshot Using MediaProjection")
        // Exceptions from stopping the recording or from doCapture are caught and delivered to
        // onCapturingFailure; for a finishing activity nothing runs and the callback is not
        // invoked.
        val result = runCatching {
            if (!activity.isFinishing) {
                stopScreenRecordingIfActive()
                doCapture(activity, callback)
            }
        }
        if (result.isFailure) {
            InstabugSDKLogger.v("IBG-Core", "something went wrong while capturing screenshot Using MediaProjection")
        }
        result.onFailure(callback::onCapturingFailure)
    }

    abstract fun doCapture(activity: Activity, callback: ScreenshotCaptor.CapturingCallback)

    private fun stopScreenRecordingIfActive() {
        if (SettingsManager.getInstance().isScreenCurrentlyRecorded) {
            AutoScreenRecordingEventBus.getInstance().post(ScreenRecordingServiceAction.CustomeActions.STOP_TRIM_KEEP)
        }
    }
}
