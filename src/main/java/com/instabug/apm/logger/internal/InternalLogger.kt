package com.instabug.apm.logger.internal

import android.util.Log

/**
 * The APM logger: every level writes to logcat under the APM tag.
 */
open class InternalLogger {
    /**
     * Every method is open, so a subclass can reroute any level.
     */
    open fun e(message: String) {
        Log.e(TAG, message)
    }

    open fun w(message: String) {
        Log.w(TAG, message)
    }

    open fun i(message: String) {
        Log.i(TAG, message)
    }

    open fun error(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }

    companion object {
        const val TAG = "IBG-APM"
    }
}
