/*
 * Kotlin shorthands over the SDK logger: each forwards to one logger level, with the tag
 * defaulting to the core tag.
 */
package com.instabug.library.util.extenstions

import com.instabug.library.util.InstabugSDKLogger

private const val DEFAULT_TAG = "IBG-Core"

fun log(message: String) = InstabugSDKLogger.d(DEFAULT_TAG, message)

fun String.log(tag: String) = InstabugSDKLogger.d(tag, this)

fun String.logDebug(tag: String = DEFAULT_TAG) = InstabugSDKLogger.d(tag, this)

fun String.logVerbose(tag: String = DEFAULT_TAG) = InstabugSDKLogger.v(tag, this)

fun String.logInfo(tag: String = DEFAULT_TAG) = InstabugSDKLogger.i(tag, this)

/**
 * Picks the overload, so a null throwable logs without a stack trace.
 */
fun String.logError(throwable: Throwable? = null, tag: String = DEFAULT_TAG) =
    if (throwable == null) InstabugSDKLogger.e(tag, this) else InstabugSDKLogger.e(tag, this, throwable)

/** The message, if any, followed by the cause's class and message. */
fun constructErrorMessage(msg: String?, cause: Throwable): String =
    listOfNotNull(msg, cause.toString()).joinToString(": ")

/**
 * Renamed on the JVM because, as a static method, its signature would clash with the two-argument
 * function above.
 */
@JvmName("constructErrorMessageFrom")
fun String.constructErrorMessage(cause: Throwable): String = constructErrorMessage(this, cause)
