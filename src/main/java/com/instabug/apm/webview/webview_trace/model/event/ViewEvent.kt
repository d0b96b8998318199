/*
 * A page-finished event that carries the progress the WebView had reached when it ended.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * The page finished loading, having reached [progress] percent.
 */
internal class ViewEvent(
    position: Int,
    val progress: Int,
    timestamp: EventTimeMetricCapture = EventTimeMetricCapture(),
    finishesTrace: Boolean = false
) : TraceEvent(TYPE_END, position, timestamp, finishesTrace) {

    /**
     * Progress 99 counts as unfinished and 100 does not; TraceState uses this to decide whether a
     * trace is a partial view.
     */
    val isUnfinished: Boolean get() = progress < 100

    /**
     * The copy keeps the original timestamp, so the flagged event still marks the moment the page
     * finished.
     */
    override fun copyWithFlag(flag: Boolean): TraceEvent = ViewEvent(position, progress, timestamp, flag)
}
