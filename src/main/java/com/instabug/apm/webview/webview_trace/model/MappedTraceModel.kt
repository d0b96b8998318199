package com.instabug.apm.webview.webview_trace.model

/**
 * A finished trace as it is stored: times in microseconds, vitals under their keys.
 */
internal data class MappedTraceModel(
    val url: String?,
    val position: Int,
    val startTimeMicro: Long,
    val durationMicro: Long,
    val isPartial: Boolean,
    val vitals: Map<String, Double>
)
