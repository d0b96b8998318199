/*
 * Logs an error with its throwable and also reports it to diagnostics as a non-fatal.
 */
package com.instabug.apm.util

import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics

internal object ApmLogUtils {
    /** Logs the error and reports it as a non-fatal. */
    @JvmStatic
    fun logError(logger: InternalLogger, message: String, throwable: Throwable) {
        logger.error(message, throwable)
        IBGDiagnostics.reportNonFatal(throwable, message)
    }
}

/**
 * A Kotlin extension form that delegates to the static method.
 */
internal fun InternalLogger.logError(message: String, throwable: Throwable) =
    ApmLogUtils.logError(this, message, throwable)
