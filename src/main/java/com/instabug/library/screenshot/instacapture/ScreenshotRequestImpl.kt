/*
 * Runs one screenshot request: checks the activity and memory, starts extracting the rects to
 * mask, then captures through the chosen strategy. The strategy reports to an inner callback that
 * waits for the extracted rects, paints them onto the bitmap, and only then forwards success or
 * failure to the request's listener.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.widget.Toast
import com.instabug.library.R
import com.instabug.library.core.InstabugCore
import com.instabug.library.instacapture.ActivityHolder
import com.instabug.library.internal.utils.memory.MemoryException
import com.instabug.library.screenshot.ScreenshotCaptor
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.LocaleUtils
import com.instabug.library.util.extenstions.constructErrorMessage
import com.instabug.library.util.memory.MemoryUtils
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.Future

/**
 * Implementation of [ScreenshotRequest].
 *
 */
internal class ScreenshotRequestImpl(
        private val listener: ScreenshotCaptor.CapturingCallback,
        private val activityHolder: ActivityHolder,
        private val capturingStrategy: CaptureStrategy,
        private val hierarchyExtractor: ViewHierarchyExtractor
) : ScreenshotRequest {

    override fun getActivityHolder(): ActivityHolder {
        return activityHolder
    }

    override fun getCallback(): ScreenshotCaptor.CapturingCallback = listener

    /**
     * A null activity from the holder fails the listener immediately and no capture starts.
     */
    override fun start() {
        getActivityHolder().activity
                ?.also {
                    if (!isLowMemoryAndReport(it, getCallback())) {
                        InstabugSDKLogger.d("IBG-Core", "start capture screenshot")
                        captureWithHierarchy(it)
                    }
                } ?: run {
            getCallback().onCapturingFailure(Exception("Can't capture screenshot due to null activity"))
        }
    }

    /**
     * Returns true after already reporting a MemoryException to the callback and posting a toast
     * to the main thread, where Toast must be shown; the caller then skips capturing.
     */
    private fun isLowMemoryAndReport(
            activity: Activity,
            callback: ScreenshotCaptor.CapturingCallback
    ): Boolean {
        var wasLowMemory = false
        if (MemoryUtils.isLowMemory(activity)) {
            InstabugSDKLogger.e("IBG-Core", "Couldn't take initial screenshot due to low memory")
            callback.onCapturingFailure(MemoryException("Your activity is currently in low memory"))
            PoolProvider.postMainThreadTask { Toast.makeText(
                    activity,
                    LocaleUtils.getLocaleStringResource(
                            InstabugCore.getLocale(activity),
                            R.string.instabug_str_capturing_screenshot_error,
                            activity
                    ),
                    Toast.LENGTH_SHORT
            ).show() }
            wasLowMemory = true
        }
        return wasLowMemory
    }

    private fun captureWithHierarchy(activity: Activity) {
        // Extraction starts before capturing so the view walk runs on the IO pool while the
        // strategy captures; the Future is only awaited once a bitmap arrives.
        val viewHierarchyFuture = hierarchyExtractor.extract(activity)

        val maskingCallback = createMaskingCallback(viewHierarchyFuture)
        capturingStrategy.capture(activity, maskingCallback)
    }

    private fun createMaskingCallback(
            viewHierarchyFuture: Future<List<Rect>>
    ): ScreenshotCaptor.CapturingCallback {
        return object : ScreenshotCaptor.CapturingCallback {
            override fun onCapturingFailure(throwable: Throwable) {
                this@ScreenshotRequestImpl.getCallback().onCapturingFailure(throwable)
            }

            override fun onCapturingSuccess(bitmap: Bitmap) {
                runCatching {
                    // Blocks this callback's thread until extraction finishes; an extraction
                    // exception surfaces here as an ExecutionException and takes the failure path.
                    val excludedViewsRects = viewHierarchyFuture.get()
                    maskBitmap(bitmap, excludedViewsRects)
                }.onFailure { e ->
                    val errorMessage = "couldn't mask bitmap".constructErrorMessage(e)
                    InstabugCore.reportError(e, errorMessage)
                    InstabugSDKLogger.e("IBG-Core", errorMessage, e)
                    this@ScreenshotRequestImpl.getCallback().onCapturingFailure(e)
                }.onSuccess(this@ScreenshotRequestImpl.getCallback()::onCapturingSuccess)
            }
        }
    }

    private fun maskBitmap(
            bitmap: Bitmap,
            excludedRects: List<Rect>
    ): Bitmap {
        // Draws on the captured bitmap itself, so it must be mutable; Canvas throws on an
        // immutable bitmap and that exception reaches the failure path above. The default Paint
        // fills each rect solid.
        val canvas = Canvas(bitmap)
        val paint = Paint()
        excludedRects.forEach { canvas.drawRect(it, paint) }
        return bitmap
    }
}
