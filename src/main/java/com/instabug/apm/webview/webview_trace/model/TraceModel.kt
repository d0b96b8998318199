package com.instabug.apm.webview.webview_trace.model

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * One page load of a WebView, recorded under the UI trace [traceId].
 * It is finished once the page has finished loading; [shouldRecord] is decided then.
 */
internal class TraceModel(
    val traceId: Long,
    val position: Int,
    val url: String?,
    val startTime: EventTimeMetricCapture
) {
    var endTime: EventTimeMetricCapture? = null
    var progress: Int = 0
    /**
     * Null until the page finishes, then true or false by the partial-view rule.
     */
    var shouldRecord: Boolean? = null
    val vitals: MutableMap<String, Double> = LinkedHashMap()

    val isFinished: Boolean get() = endTime != null
}
