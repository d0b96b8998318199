package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * A page callback of the codes 0 to 4, 6, 7 and 9 of [TraceEvent]; a page start carries the UI trace
 * and the url that its trace is recorded under.
 */
internal class PageEvent(
    type: Int,
    position: Int,
    val uiTraceId: Long,
    val url: String? = null,
    timestamp: EventTimeMetricCapture = EventTimeMetricCapture(),
    finishesTrace: Boolean = false
) : FinishableTraceEvent(type, position, timestamp, finishesTrace) {

    /**
     * Only a page start is completed, so only a page start opens a new trace.
     */
    override val isCompleted: Boolean get() = type == TYPE_START

    /**
     * The timestamp is kept, so a fed-back result carries the original event's time.
     */
    override fun copyWithFlag(flag: Boolean): TraceEvent =
        PageEvent(type, position, uiTraceId, url, timestamp, flag)
}
