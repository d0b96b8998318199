package com.instabug.library.screenshot.analytics

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.screenshot.analytics.ibgthrowables.ScreenshotCaptureException
import java.util.concurrent.atomic.AtomicInteger

/**
 * containing the analytics for the screenshot capture
 * In order to consider an error as analytics error code,
 * the error must be either
 *  - Captured when trying to capture a screen, we log it as one error code
 *  - Dropped when trying to capture a screen, we log it as one error code
 *  - An error code that is not specific to the screenshot capture, but it's related to screenshots
 */
class ScreenshotAnalytics internal constructor(
        private val _screenShotCaptureCount: AtomicInteger = AtomicInteger(),
        private val _screenShotDroppedCount: AtomicInteger = AtomicInteger(),
        /** key: error code, value: count */
        private val _capturedErrorCodes: MutableMap<String, AtomicInteger> = mutableMapOf(),
) {
    /**
     * Reads a snapshot of the counter; later increments do not change a returned value.
     */
    val screenShotCaptureCount: Int
        get() = _screenShotCaptureCount.get()

    val screenShotDroppedCount: Int
        get() = _screenShotDroppedCount.get()

    /** The captured errors according to code and the count */
    val capturedErrorCodes: Map<String, AtomicInteger>
        get() = _capturedErrorCodes

    fun onScreenShotSuccessfullyCaptured() {
        _screenShotCaptureCount.incrementAndGet()
    }

    fun onScreenshotCaptureError(error: AnalyticsEvent.ScreenshotCaptureError) {
        // "583" is the unknown exception error code
        if (error.errorCode == "583") {
            // A missing cause is replaced by a generic exception so the non-fatal is still
            // reported.
            IBGDiagnostics.reportNonFatal(error.throwable ?: ScreenshotCaptureException(
                    "An error happened due to unknown exception", null),
                    "Unknown exception happened", 0)
        }

        // The first error of a code creates its counter at 0, and the next line brings it to 1.
        if (_capturedErrorCodes.containsKey(error.errorCode).not()) {
            _capturedErrorCodes[error.errorCode] = AtomicInteger()
        }
        _capturedErrorCodes[error.errorCode]?.incrementAndGet()
    }

    fun onScreenShotDropped() {
        _screenShotDroppedCount.incrementAndGet()
    }

    fun adjustErrorCodes(productsErrorCodes: Map<String, AtomicInteger>) {
        // Incoming entries replace existing ones with the same code, and the same AtomicInteger
        // objects are then shared with the caller's map.
        _capturedErrorCodes.putAll(productsErrorCodes)
    }

    /**
     * Counters are copied by value so the copy and the original count independently.
     */
    fun copy() = ScreenshotAnalytics(
            _screenShotCaptureCount = AtomicInteger(_screenShotCaptureCount.get()),
            _screenShotDroppedCount = AtomicInteger(_screenShotDroppedCount.get()),
            _capturedErrorCodes = _capturedErrorCodes.mapValues {
                AtomicInteger(it.value.get())
            }.toMutableMap()
    )
}
