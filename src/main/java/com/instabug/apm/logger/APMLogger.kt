package com.instabug.apm.logger

import android.util.Log
import com.instabug.apm.logger.internal.InternalLogger

/**
 * Static APM logging for messages meant for the SDK's own developers.
 */
object APMLogger {
    @JvmStatic
    fun logSDKProtected(message: String) {
        // Debug level, under the same tag as InternalLogger, so both show together in logcat.
        Log.d(InternalLogger.TAG, message)
    }
}
