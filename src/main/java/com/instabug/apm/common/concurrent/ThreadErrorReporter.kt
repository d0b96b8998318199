package com.instabug.apm.common.concurrent

import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger

/**
 * Logs a failure of an APM background task and reports it as a non-fatal.
 */
object ThreadErrorReporter {
    fun report(throwable: Throwable) {
        // The throwable's toString goes into the message, so its class and message show in both
        // the log and the report.
        val message = "APM background task failed: $throwable"
        InstabugSDKLogger.e("IBG-APM", message, throwable)
        InstabugCore.reportError(throwable, message)
    }
}

fun reportError(throwable: Throwable) = ThreadErrorReporter.report(throwable)
