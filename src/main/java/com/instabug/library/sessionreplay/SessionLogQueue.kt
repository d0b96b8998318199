/*
 * Records a running session's replay. CapturingProxy captures the screen on each activity resume
 * while its flag is set, and passes the screenshot to its log handler. SessionLogQueue checks each
 * log against its type switch and its size limits, then writes it into the current session's
 * folder through the span manager's file queue, waiting for the result. setQueueSize, clear and
 * write are all synchronized and share the counters: setQueueSize or clear restarts them for a new
 * session, and write adds to them after a file write returns its size.
 */
package com.instabug.library.sessionreplay

import android.app.Activity
import android.app.Application.ActivityLifecycleCallbacks
import android.graphics.Bitmap
import android.os.Bundle
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.screenshot.ScreenshotCaptor.CapturingCallback
import com.instabug.library.screenshot.analytics.AnalyticsEvent.ScreenshotCaptureError
import com.instabug.library.screenshot.analytics.AnalyticsEvent.ScreenshotEvent
import com.instabug.library.screenshot.analytics.ScreenshotsAnalyticsEventBus
import com.instabug.library.util.TimeUtils
import com.instabug.library.sessionreplay.bitmap.BitmapCompressor
import com.instabug.library.sessionreplay.bitmap.BitmapScaler
import com.instabug.library.sessionreplay.configurations.FeatureConfigurations
import com.instabug.library.sessionreplay.model.Screenshot
import com.instabug.library.sessionreplay.model.SessionLog
import com.instabug.library.sessionreplay.monitoring.SessionMonitor
import java.util.concurrent.Future

/**
 * Tells whether session replay wants screenshots now and, while it does, captures each screen that
 * comes to the front through the core's screenshot captor, handing the screenshot to the log queue.
 */
internal class CapturingProxy(private val logHandler: LogHandler<SessionLog>) : ActivityLifecycleCallbacks {
    @Volatile
    var isCapturing: Boolean = false
        private set

    fun evaluate(configurations: FeatureConfigurations) {
        isCapturing = configurations.isEnabled() && configurations.isReproScreenshotsEnabled()
        ScreenshotsAnalyticsEventBus.post(ScreenshotEvent.OnConfigurationChanged)
    }

    /**
     * The flag is read here once. The capture posted to the decor view runs later on the main
     * thread and does not check the flag again, so the log queue checks it again for screenshots.
     */
    override fun onActivityResumed(activity: Activity) {
        if (!isCapturing) return
        activity.window.decorView.post {
            CoreServiceLocator.getScreenshotCaptor().capture(LEGACY_MODE, activity, object : CapturingCallback {
                override fun onCapturingSuccess(bitmap: Bitmap) {
                    ScreenshotsAnalyticsEventBus.post(ScreenshotEvent.ScreenshotCapturedEvent)
                    logHandler(Screenshot(TimeUtils.currentTimeMillis(), bitmap))
                }

                override fun onCapturingFailure(throwable: Throwable) {
                    ScreenshotsAnalyticsEventBus.post(ScreenshotCaptureError(UNKNOWN_ERROR_CODE, throwable))
                }
            })
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private companion object {
        const val LEGACY_MODE = 1
        const val UNKNOWN_ERROR_CODE = "583"
    }
}

/**
 * Writes the running session's logs and screenshots while the settings allow their type and the
 * limits hold: logs per session, bytes per session, screenshot bytes per session, and bytes of
 * all stored sessions. A log past a limit is dropped.
 */
internal class SessionLogQueue(
    private val spanManager: SessionSpanManager,
    private val configurations: FeatureConfigurations,
    private val capturingProxy: CapturingProxy,
    private val monitor: SessionMonitor,
    private val compressor: BitmapCompressor,
    private val scaler: BitmapScaler,
) : SessionLogStore {
    /**
     * Bytes of earlier sessions: the measured size from setQueueSize, plus each session that clear
     * folds in so the SDK-wide cap keeps counting it.
     */
    private var storedBytes = 0L
    private var sessionBytes = 0L
    private var screenshotsBytes = 0L
    private var logsCount = 0

    /** Starts a session's counting from the bytes that the stored sessions take. */
    @Synchronized
    fun setQueueSize(size: Future<Long>) {
        // clear runs first so the per-session counters restart; its fold into storedBytes is then
        // overwritten by the measured size, and a failed or interrupted get counts as 0.
        clear()
        storedBytes = runCatching { size.get() }.getOrDefault(0L)
    }

    @Synchronized
    fun clear() {
        storedBytes += sessionBytes
        sessionBytes = 0L
        screenshotsBytes = 0L
        logsCount = 0
    }

    /**
     * Unrecognized types are refused, and a screenshot also needs the proxy's capture flag, so one
     * captured before the flag dropped is refused here.
     */
    private fun isTypeEnabled(log: SessionLog): Boolean = configurations.isSrEnabled() && when (log.logType) {
        "SCREENSHOT" -> capturingProxy.isCapturing
        "USER_STEP" -> configurations.isUserStepsActive()
        "NETWORK_LOG" -> configurations.networkLogsAvailable
        "IBG_LOG" -> configurations.isLogsEnabled()
        else -> false
    }

    /**
     * The totals from before this log are compared, so one log can carry a total past its cap.
     * With maxLogs 500, counts 0 to 499 pass, giving 500 writes. With a 15 MB session cap
     * (15728640 bytes) and 15728639 bytes written, a 1 MB log still passes.
     */
    private fun isWithinLimits(log: SessionLog): Boolean = with(configurations) {
        logsCount < maxLogs &&
            sessionBytes < maxSessionSize.toBytes() &&
            storedBytes + sessionBytes < maxSDKSize.toBytes() &&
            (log !is Screenshot || screenshotsBytes < maxScreenshotsSizePerSession.toBytes())
    }

    /**
     * Megabytes to bytes, truncated: 2f gives 2097152 and 0.5f gives 524288.
     */
    private fun Float.toBytes(): Long = (this * 1024 * 1024).toLong()

    private fun writeScreenshot(screenshot: Screenshot, directory: SessionDirectory): Long {
        val original = screenshot.bitmap
        // The original is recycled when the scaled result differs from it. When the scaler hands
        // back the same bitmap, recycling it would leave nothing to write.
        screenshot.bitmap = original?.let(scaler::scale)
        if (original != screenshot.bitmap) original?.recycle()
        val imageBytes = BitmapFileWriter(screenshot, compressor)(directory)
        screenshotsBytes += imageBytes
        return imageBytes + SessionLogFileOperation(screenshot)(directory)
    }

    @Synchronized
    override fun write(log: SessionLog) {
        runCatching {
            // A refused screenshot's bitmap is released. The monitor and the bus hear of the drop
            // only when the type is enabled, so logs of a disabled type vanish without a count.
            if (!isTypeEnabled(log) || !isWithinLimits(log)) {
                (log as? Screenshot)?.release()
                if (isTypeEnabled(log)) monitor.onLog(log, LOG_DROPPED)
                if (log is Screenshot && isTypeEnabled(log)) ScreenshotsAnalyticsEventBus.post(ScreenshotEvent.ScreenshotDroppedEvent)
                return
            }
            // Blocks until the file queue runs the operation; with no current session the result
            // is null, and no counter changes.
            val written = spanManager.runOnCurrentSpan { directory ->
                if (log is Screenshot) writeScreenshot(log, directory)
                else SessionLogFileOperation(log)(directory).toLong()
            }.get() ?: return
            // Counters move only after the write returned its byte count; an exception goes to the
            // monitor instead.
            sessionBytes += written
            logsCount++
            monitor.onLog(log, LOG_WRITTEN)
        }.onFailure { monitor.recordException(it) }
    }

    companion object {
        const val LOG_DROPPED = 130
        const val LOG_WRITTEN = 131
    }
}
