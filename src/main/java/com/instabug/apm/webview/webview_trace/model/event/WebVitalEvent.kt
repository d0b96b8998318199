package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * A web vital under its stored key. Vitals come when the page's script reports them, so they are
 * not timed.
 */
internal class WebVitalEvent(
    val name: String,
    val value: Double,
    timestamp: EventTimeMetricCapture = EventTimeMetricCapture(),
    finishesTrace: Boolean = false
) : TraceEvent(TYPE_VITAL, 0, timestamp, finishesTrace) {

    /**
     * Position is fixed at 0. Vitals reach a trace by session id, not by WebView order.
     */
    override val isTimed: Boolean get() = false

    override fun copyWithFlag(flag: Boolean): TraceEvent = WebVitalEvent(name, value, timestamp, flag)
}
