package com.instabug.commons.logging

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger

/**
 * The one tag for every log line written from this file.
 */
private const val TAG = "IBG-CR"

internal fun logVerbose(msg: String) {
    InstabugSDKLogger.v(TAG, msg)
}

/**
 * Always logs. The diagnostics report follows only when report is true, so a caller can log an
 * expected failure without reporting it.
 */
private fun reportError(error: Throwable, msg: String, report: Boolean) {
    InstabugSDKLogger.e(TAG, msg, error)
    if (report) IBGDiagnostics.reportNonFatal(error, msg)
}

/** The value, or [default] after the failure is logged (and reported unless [report] is false). */
internal fun <T> Result<T>.getOrReportError(default: T, msg: String, report: Boolean = true): T =
    onFailure { reportError(it, msg, report) }.getOrDefault(default)

/** Logs and reports a failure, then hands the result on. */
internal fun <T> Result<T>.runOrReportError(msg: String): Result<T> =
    onFailure { reportError(it, msg, true) }
