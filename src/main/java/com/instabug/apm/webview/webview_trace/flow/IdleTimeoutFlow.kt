package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurations
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent

/**
 * Flow that detects when the time between events exceeds a configured threshold
 *
 * Not incrementally complete - completion is determined by comparing timestamps when events arrive via [processEvent]
 * Each event call checks if the time since the last event exceeds the threshold and returns the result immediately.
 *
 * Key behaviors:
 * - Processes timestamped event based on threshold comparison
 * - completion is instantly revoked when timeouts clear (completion is not latched)
 */

internal class IdleTimeoutFlow(private val configurations: WebViewTraceConfigurations) :
    WebViewFlow {

    override val isComplete: Boolean get() = thresholdExceeded

    /**
     * This is the event that ended the idle gap, not the one before it, because lastEvent is
     * replaced before the comparison.
     */
    override val result: TraceEvent?
        get() = lastEvent?.takeIf { isComplete }?.copyWithFlag(true)

    private var lastEvent: TraceEvent? = null
    private var thresholdExceeded: Boolean = false

    override fun processEvent(event: TraceEvent): Boolean {

        // Non-timed events change neither the baseline nor the exceeded flag.
        if (!event.isTimed) return true // ignore non-timed event types

        val lastEvent = lastEvent
        return if (lastEvent != null) {
            // Example: last event at 1000 ms, new one at 3500 ms, threshold 2000. Elapsed is 2500
            // > 2000, so the flow completes and rejects. Exactly 2000 does not count.
            val elapsed = event.timestamp.getDurationMillisStartingFrom(lastEvent.timestamp)
            this.lastEvent = event
            thresholdExceeded = elapsed > configurations.getMaxCallbackThresholdMs()
            !thresholdExceeded
        } else {
            // The first timed event only sets the baseline.
            this.lastEvent = event
            true
        }
    }

}
