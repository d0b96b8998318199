package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.model.event.TraceEvent

/**
 * The traces in progress, by WebView session id. Called on the WebView executor only.
 */
internal interface WebViewTraceRepository {
    /**
     * traceId is the WebView session id.
     */
    fun onEvent(traceId: Long, event: TraceEvent)
    fun isCaptureAllowed(traceId: Long): Boolean
    /**
     * The handler passes its UI trace id here, not a session id.
     */
    fun removeTracesFor(traceId: Long)
    fun isTraceFinished(traceId: Long): Boolean
}
