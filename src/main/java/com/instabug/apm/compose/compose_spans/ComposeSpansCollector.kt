/*
 * Runs each span event as a task on the executor and adds it to a model kept per event id. Once
 * that model is complete, it is mapped to a cache model, renamed with the sanitized name, and
 * passed to the handler under the current APM session.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.compose.compose_spans.model.ComposeSpanEvent
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansModel
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.library.map.Mapper
import java.util.concurrent.Executor

/**
 * Gathers the span events of each composable by id; once all six are in, the spans are saved for
 * the current APM session under the sanitized name.
 */
internal class ComposeSpansCollector(
    private val handler: ComposeSpansHandler,
    private val cacheMapper: Mapper<ComposeSpansModel, ComposeSpansCacheModel?>,
    private val nameMapper: Mapper<String, String?>,
    private val sessionHandler: SessionHandler,
    private val executor: Executor
) {
    /**
     * Models still waiting for more events, keyed by event id. Only the executor's tasks read or
     * change it.
     */
    private val models = hashMapOf<Int, ComposeSpansModel>()

    fun onEvent(event: ComposeSpanEvent) = executor.execute {
        val model = models.getOrPut(event.id) { ComposeSpansModel(event.composableName) }
        model.setCapture(event.eventId, event.timeCapture)
        if (!model.isComplete()) return@execute
        // The model is removed before mapping, so a model that fails to map is dropped as well. A
        // later event with the same id then starts a new model.
        models.remove(event.id)
        val spans = cacheMapper.map(model) ?: return@execute
        val name = nameMapper.map(model.composableName) ?: return@execute
        // The session id is null when no APM session has started yet.
        handler.saveSpans(spans.copy(name = name), sessionHandler.currentSession?.id)
    }
}
