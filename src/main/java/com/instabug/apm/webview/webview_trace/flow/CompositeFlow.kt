package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.TraceEvent

/**
 * Generic composite flow that combines multiple WebViewFlows
 *
 * Passes events to the flows in order until one of them rejects the event.
 * Can check if any flow is complete and provide the first available result.
 *
 * @param flows List of flows to coordinate
 */
internal class CompositeFlow(private val flows: List<WebViewFlow>) : WebViewFlow {

    override val isComplete: Boolean
        get() = flows.any { it.isComplete }

    override fun processEvent(event: TraceEvent): Boolean {
        // List order matters, because later flows never see an event that an earlier flow
        // rejected. An empty list accepts every event and never completes.
        return flows.all { flow -> flow.processEvent(event) }
    }

    /**
     * When several flows hold a result, the earliest in the list wins.
     */
    override val result: TraceEvent?
        get() = flows.firstOrNull { it.result != null }?.result
}
