/*
 * Saves, reads and clears Compose spans by APM session id; saving accepts a null session.
 */
package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel

internal interface ComposeSpansHandler {
    fun getSpans(sessionId: String): List<ComposeSpansCacheModel>
    fun clearSpans()
    fun saveSpans(spans: ComposeSpansCacheModel, sessionId: String?)
}
