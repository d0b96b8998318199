/*
 * Helpers that finish a Kotlin Result: on failure they run a handler, log the error, or also
 * report it as a non-fatal. They then return a default value or the Result unchanged.
 */
package com.instabug.library.util.extenstions

import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger

private const val TAG = "IBG-Core"

/** A failure handler that logs the failure with [message] and reports it as a non-fatal. */
fun logWithMessage(message: String): (Throwable) -> Unit = { cause ->
    val errorMessage = constructErrorMessage(message, cause)
    InstabugCore.reportError(cause, errorMessage)
    InstabugSDKLogger.e(TAG, errorMessage, cause)
}

fun <T> Result<T>.reportFailure(default: T, message: (Throwable) -> Unit): T =
    getOrElse { message(it); default }

/**
 * Null is the default on failure, so the return type widens to T?.
 */
fun <T> Result<T>.reportFailure(message: (Throwable) -> Unit): T? = reportFailure(null, message)

fun <T> Result<T>.reportIfFailure(message: String): Result<T> = onFailure(logWithMessage(message))

fun <T> Result<T>.getOrLog(default: T, lazyMessage: String): T =
    getOrElse { lazyMessage.logError(it); default }

/**
 * Success is ignored; only a failure logs, with its stack trace.
 */
fun <T> Result<T>.logFailure(message: String) {
    exceptionOrNull()?.let { message.logError(it) }
}
