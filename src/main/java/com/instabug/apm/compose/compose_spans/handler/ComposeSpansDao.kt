package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel

internal interface ComposeSpansDao {
    /** Keeps the newest [limit] spans of the session; gives the count deleted. */
    fun deleteOldSpans(sessionId: String, limit: Int): Int

    /** The row id, or -1. */
    fun insertSpan(model: ComposeSpansCacheModel, sessionId: String): Long
    /**
     * May give null, unlike ComposeSpansHandler.getSpans, which always gives a list.
     */
    fun getSpans(sessionId: String): List<ComposeSpansCacheModel>?
    fun clearSpans()

    /** Keeps the newest [limit] spans of all sessions. */
    fun trimSpans(limit: Int)
}
