package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * One WebView callback or web vital on its way to a trace.
 *
 * [position] is the WebView's order of appearance in its UI trace. [finishesTrace] marks a flow's
 * result: the trace that it is fed back to is finished before it is added.
 */
internal abstract class TraceEvent(
    val type: Int,
    val position: Int,
    val timestamp: EventTimeMetricCapture,
    val finishesTrace: Boolean
) {
    /** Only timed events count for the idle timeout between callbacks. */
    open val isTimed: Boolean get() = true

    /**
     * A copy keeps type, position and timestamp; only the flag changes.
     */
    abstract fun copyWithFlag(flag: Boolean): TraceEvent

    companion object {
        /**
         * Codes 5 and 8 belong to ViewEvent and WebVitalEvent. The rest are PageEvent types.
         */
        const val TYPE_START = 0
        const val TYPE_ERROR = 1
        const val TYPE_HTTP_ERROR = 2
        const val TYPE_RENDER_GONE = 3
        const val TYPE_BEGIN = 4
        const val TYPE_END = 5
        const val TYPE_IDLE = 6
        const val TYPE_PENDING = 7
        const val TYPE_VITAL = 8
        const val TYPE_PROGRESS = 9
    }
}
