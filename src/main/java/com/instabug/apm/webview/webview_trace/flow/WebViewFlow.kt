package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.TraceEvent

/**
 * One rule that decides when a trace is complete. [processEvent] returns false to keep the event
 * from the flows after it; [result], once complete, is the event that is fed back to end the trace.
 */
internal interface WebViewFlow {
    /**
     * Once true, TraceState stops recording but keeps feeding events to the flow.
     */
    val isComplete: Boolean
    val result: TraceEvent?
    fun processEvent(event: TraceEvent): Boolean
}
