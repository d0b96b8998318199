package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * An event of a page navigation; a completed one (the page has started) opens a new trace.
 */
internal abstract class FinishableTraceEvent(
    type: Int,
    position: Int,
    timestamp: EventTimeMetricCapture,
    finishesTrace: Boolean
) : TraceEvent(type, position, timestamp, finishesTrace) {
    /**
     * In TraceState only a completed event creates the trace's model.
     */
    abstract val isCompleted: Boolean
}
