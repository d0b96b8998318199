package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurations
import com.instabug.apm.webview.webview_trace.flow.WebViewFlow
import com.instabug.apm.webview.webview_trace.model.TraceModel
import com.instabug.apm.webview.webview_trace.model.event.PageEvent
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent
import com.instabug.apm.webview.webview_trace.model.event.ViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebVitalEvent

/**
 * One trace of a WebView: its model and the flow that decides when it is complete.
 * Events are recorded until the flow completes; the flow goes on seeing them, so that its result
 * can end the trace.
 */
internal class TraceState(
    private val flow: WebViewFlow,
    private val configurations: WebViewTraceConfigurations
) {
    /**
     * Stays null until a completed page event opens it. Views and vitals that come before that are
     * dropped.
     */
    var model: TraceModel? = null
        private set

    var isFinished: Boolean = false
        private set

    val isCaptureAllowed: Boolean get() = !isFinished

    fun addEvent(event: TraceEvent): TraceEvent? {
        // Recording comes before the flow runs, so the event that completes the flow is still
        // recorded.
        if (isCaptureAllowed) record(event)
        flow.processEvent(event)
        if (flow.isComplete) isFinished = true
        return flow.result
    }

    private fun record(event: TraceEvent) {
        val model = model
        when {
            // Once the model exists, another page start matches no branch and is ignored. One
            // state holds one page load.
            model == null -> if (event is PageEvent && event.isCompleted)
                this.model = TraceModel(event.uiTraceId, event.position, event.url, event.timestamp)
            // Only the first view event sets the end time, progress and decision; later ones leave
            // them as they are.
            event is ViewEvent -> if (!model.isFinished) model.finish(event)
            // A repeated vital overwrites the earlier value under the same name.
            event is WebVitalEvent -> model.vitals[event.name] = event.value
        }
    }

    /**
     * A page that finished before loading fully is recorded only as a partial view, when those
     * are enabled and it got at least as far as their percentage.
     */
    private fun TraceModel.finish(event: ViewEvent) {
        endTime = event.timestamp
        progress = event.progress
        // && binds tighter than ||, so a full load is always recorded. Example: with 0.5, an
        // unfinished page at progress 60 is recorded and one at 40 is not.
        shouldRecord = !event.isUnfinished || configurations.isPartialViewEnabled() &&
                event.progress >= configurations.getPartialViewPercentage() * 100
    }
}
