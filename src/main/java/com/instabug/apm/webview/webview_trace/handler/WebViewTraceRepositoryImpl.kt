/*
 * Keeps an in-memory map from trace id to TraceState and moves each entry through its life from
 * the events it receives. onEvent first finishes a trace when the event ends one. It then creates
 * a state from the provider when a completed finishable event arrives, and finally hands the event
 * to the stored state. Finishing persists the mapped model through the handler only when the model
 * is finished and recording applies, and it always drops the entry. Whenever configurations report
 * disabled, the whole map is cleared.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurations
import com.instabug.apm.webview.webview_trace.model.MappedTraceModel
import com.instabug.apm.webview.webview_trace.model.TraceModel
import com.instabug.apm.webview.webview_trace.model.event.FinishableTraceEvent
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent
import com.instabug.library.map.Mapper

internal class WebViewTraceRepositoryImpl(
    private val configurations: WebViewTraceConfigurations,
    private val handler: WebViewTraceEventHandler,
    private val modelWrapperProvider: DependencyProvider<TraceState?>,
    private val mapper: Mapper<TraceModel, MappedTraceModel?>,
    private val traces: MutableMap<Long, TraceState>
) : WebViewTraceRepository {

    override fun onEvent(traceId: Long, event: TraceEvent) {
        if (!checkEnabledAndClear()) return
        // Events with position 5 or above are ignored outright.
        if (event.position >= 5) return
        // Finishing runs before creation, so an event that both ends a trace and is a completed
        // finishable event replaces the old state with a fresh one.
        traces.finishTraceIfRequired(event, traceId)
        traces.createTraceIfRequired(event, traceId)
        traces.addEventToTrace(traceId, event)
    }

    /**
     * Ids with no stored state allow capture by default.
     */
    override fun isCaptureAllowed(traceId: Long): Boolean = traces[traceId]?.isCaptureAllowed ?: true

    override fun removeTracesFor(traceId: Long) {
        if (!checkEnabledAndClear()) return
        // Matches on the model's own traceId, not the map key, and copies the matching keys into a
        // list before finishTrace removes entries from traces.
        traces.filterValues {
            it.model?.traceId == traceId
        }.keys.toList().forEach { traces.finishTrace(it) }
    }

    override fun isTraceFinished(traceId: Long): Boolean {
        return traces[traceId]?.isFinished ?: false
    }

    private fun MutableMap<Long, TraceState>.finishTraceIfRequired(event: TraceEvent, traceId: Long) {
        if (event.finishesTrace) finishTrace(traceId)
    }

    private fun MutableMap<Long, TraceState>.createTraceIfRequired(event: TraceEvent, traceId: Long) {
        if (event !is FinishableTraceEvent) return

        if (event.isCompleted) createTraceIfAbsent(traceId)
    }

    private fun MutableMap<Long, TraceState>.finishTrace(traceId: Long) {
        this[traceId]?.let {
            it.model?.takeIf { model -> model.isFinished }?.let { model ->
                if (model.shouldRecordTrace())
                    model.toTimedModel()?.persistTrace()
            }
        }
        remove(traceId)
    }

    private fun MutableMap<Long, TraceState>.createTraceIfAbsent(traceId: Long) {
        if (containsKey(traceId)) return
        modelWrapperProvider()?.let { put(traceId, it) }
    }

    private fun TraceModel.shouldRecordTrace(): Boolean {
        return configurations.alwaysCapture || shouldRecord == true
    }

    private fun MutableMap<Long, TraceState>.addEventToTrace(traceId: Long, event: TraceEvent) {
        // A non-null event returned by the state is sent back through onEvent, so it passes the
        // same enabled, position and finish/create checks.
        this[traceId]?.addEvent(event)?.let { onEvent(traceId, it) }
    }

    private fun TraceModel.toTimedModel(): Pair<MappedTraceModel, Long>? {
        return mapper.map(this)?.let { model ->
            return Pair(model, traceId)
        }
    }

    private fun Pair<MappedTraceModel, Long>.persistTrace() {
        handler.persist(first, second)
    }

    private fun checkEnabledAndClear(): Boolean {
        val enabled = configurations.enabled
        if (!enabled) traces.clear()
        return enabled
    }
}
