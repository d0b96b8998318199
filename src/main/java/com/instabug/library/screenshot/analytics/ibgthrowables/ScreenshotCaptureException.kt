/*
 * Exception type carrying a message and an optional underlying cause.
 */
package com.instabug.library.screenshot.analytics.ibgthrowables

class ScreenshotCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
