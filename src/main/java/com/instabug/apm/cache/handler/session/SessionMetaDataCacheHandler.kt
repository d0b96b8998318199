package com.instabug.apm.cache.handler.session

/**
 * Per-session counts of the APM traces: totals and the counts dropped by the limits.
 */
interface SessionMetaDataCacheHandler {
    /** Sets the app flows dropped count. */
    fun a(sessionId: String, droppedCount: Int)

    /** Sets the app flows total count. */
    fun b(sessionId: String, totalCount: Int)

    fun incrementUiTraceCount(sessionId: String, count: Int): Boolean

    fun addDroppedCount(sessionId: String, count: Int)

    fun clearUiTraceMetaData()

    fun setComposeSpansCount(sessionId: String, count: Int)

    fun setDroppedComposeSpansCount(sessionId: String, count: Int)

    fun clear()
}
