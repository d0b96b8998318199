package com.instabug.apm.cache.handler.session

import com.instabug.apm.cache.model.ExecutionLimitsModel

/**
 * Per-session counts of the APM traces: totals and the counts dropped by the limits.
 */
interface SessionMetaDataCacheHandler {
    /** Sets the app flows dropped count. */
    fun setAppFlowsDroppedCount(sessionId: String, droppedCount: Int)

    /** Sets the app flows total count. */
    fun setAppFlowsTotalCount(sessionId: String, totalCount: Int)

    /** The session's app flows total and dropped counts. */
    fun getExecutionLimits(sessionId: String): ExecutionLimitsModel

    /**
     * Adds count to the stored number instead of replacing it; false on a database failure.
     */
    fun incrementUiTraceCount(sessionId: String, count: Int): Boolean

    /**
     * Adds to the stored UI trace dropped count.
     */
    fun addDroppedCount(sessionId: String, count: Int)

    /**
     * Zeros the UI trace counts of every session; the rows stay.
     */
    fun clearUiTraceMetaData()

    fun setComposeSpansCount(sessionId: String, count: Int)

    fun setDroppedComposeSpansCount(sessionId: String, count: Int)

    fun clear()
}
