package com.instabug.library.screenshot.instacapture

import android.app.Activity
import com.instabug.library.screenshot.ScreenshotCaptor

interface CaptureStrategy {

    /**
     * The bitmap or the failure arrives through the callback, not as a return value.
     */
    fun capture(activity: Activity, callback: ScreenshotCaptor.CapturingCallback)

    companion object {
        /**
         * The media-projection or legacy strategy when it is enabled for the mode, else PixelCopy.
         */
        fun create(@ScreenshotMode mode: Int): CaptureStrategy =
            BaseCaptureStrategy.strategyFor(mode) ?: RxCaptureStrategy
    }
}
