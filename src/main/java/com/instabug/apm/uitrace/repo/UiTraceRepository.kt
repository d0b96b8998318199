package com.instabug.apm.uitrace.repo

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.handler.UiTraceSyncer
import com.instabug.apm.uitrace.handler.UiTraceUpdater
import com.instabug.apm.uitrace.model.UiTraceInitModel
import com.instabug.apm.uitrace.model.UiTraceUpdateParams
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler

/** The open UI traces by key. Each call comes from the one UI-trace executor. */
internal interface UiTraceRepository {
    /** The screen of [traceKey] starts being created. */
    fun preStartTrace(traceKey: String, timeStampMicro: Long)

    /** The screen of [traceKey] is created. */
    fun stopTrace(traceKey: String, timeStampMicro: Long)
    /**
     * A trace still open under traceKey is finished and replaced, but not ended or stored.
     */
    fun startTrace(traceKey: String, initModel: UiTraceInitModel)

    /** Ends and stores the trace of [traceKey]; null when none is open. */
    fun endTrace(traceKey: String, endModel: UiTraceUpdateParams): UiTraceCacheModel?
    fun endAll(endModel: UiTraceUpdateParams)

    /** Moves the open traces into the session [sessionId]. */
    fun clearSessionTraces(sessionId: String)
    fun flush()

    /** Drops the open traces and every stored one. */
    fun clear()
}

internal class UiTraceRepositoryImpl(
    private val updater: UiTraceUpdater,
    private val syncer: UiTraceSyncer,
    private val wrapperProvider: DependencyProvider<UiTraceWrapper>,
    private val webViewTraceHandlerProvider: (uiTraceId: Long) -> WebViewTraceHandler?
) : UiTraceRepository {
    /**
     * Keeps the order keys were first inserted, so endAll ends traces in that order.
     */
    private val traces = linkedMapOf<String, UiTraceWrapper>()

    /** Creation start and duration by key, kept until the trace of that key starts. */
    private val createSpans = hashMapOf<String, LongArray>()

    override fun preStartTrace(traceKey: String, timeStampMicro: Long) {
        // Index 0 is the start and index 1 the duration, 0 until stopTrace. A repeated preStart
        // for a key starts over.
        createSpans[traceKey] = longArrayOf(timeStampMicro, 0)
    }

    override fun stopTrace(traceKey: String, timeStampMicro: Long) {
        // Ignored without a prior preStart. E.g. start 1_000_000 and stop 1_250_000 give 250_000
        // µs.
        createSpans[traceKey]?.let { it[1] = timeStampMicro - it[0] }
    }

    override fun startTrace(traceKey: String, initModel: UiTraceInitModel) {
        val wrapper = wrapperProvider()
        updater.initUiTrace(wrapper, initModel)
        // Removed so the span is used once. Without a stop it sets a duration of 0.
        createSpans.remove(traceKey)?.let { wrapper.cacheModel.setCreateDuration(it[1]) }
        syncer.refreshSessionState(wrapper.cacheModel)
        wrapper.webViewTraceHandler = webViewTraceHandlerProvider(wrapper.cacheModel.id)
        // The replaced wrapper is finished, so what it held is released.
        traces.put(traceKey, wrapper)?.let(updater::finishUiTrace)
    }

    override fun endTrace(traceKey: String, endModel: UiTraceUpdateParams): UiTraceCacheModel? =
        traces.remove(traceKey)?.let { end(it, endModel) }

    override fun endAll(endModel: UiTraceUpdateParams) {
        // All traces end with the same params, but each keeps its own name.
        traces.values.forEach { end(it, endModel) }
        traces.clear()
    }

    private fun end(wrapper: UiTraceWrapper, endModel: UiTraceUpdateParams): UiTraceCacheModel {
        // The name passed in is replaced by the trace's own; a null name becomes empty.
        updater.updateUiTrace(wrapper, endModel.copy(name = wrapper.cacheModel.name.orEmpty()))
        syncer.syncUiTrace(wrapper.cacheModel)
        return wrapper.cacheModel
    }

    override fun clearSessionTraces(sessionId: String) {
        // Only traces outside sessionId are moved and stored again.
        traces.values.map { it.cacheModel }.filter { it.sessionId != sessionId }.forEach {
            it.setSessionId(sessionId)
            syncer.syncUiTrace(it)
        }
    }

    override fun flush() = syncer.flush()

    override fun clear() {
        // Releases what the open traces hold before the maps are emptied; none of them is ended or
        // stored.
        traces.values.forEach(updater::finishUiTrace)
        traces.clear()
        createSpans.clear()
        syncer.clear()
    }
}
