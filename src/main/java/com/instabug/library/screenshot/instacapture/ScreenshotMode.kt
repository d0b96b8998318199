package com.instabug.library.screenshot.instacapture

import androidx.annotation.IntDef

/**
 * 0: media projection, 1: legacy.
 */
@IntDef(0, 1)
@Retention(AnnotationRetention.SOURCE)
annotation class ScreenshotMode
