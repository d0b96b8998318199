package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.model.MappedTraceModel

/**
 * Stores finished traces under their UI trace.
 */
internal interface WebViewTraceEventHandler {
    /**
     * traceId is stored as the row's ui_trace_id.
     */
    fun persist(model: MappedTraceModel, traceId: Long)
    fun reset()
}
