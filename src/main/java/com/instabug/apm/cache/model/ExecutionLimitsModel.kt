package com.instabug.apm.cache.model

/**
 * Totals and dropped counts of a session's traces, as reported with the session.
 */
class ExecutionLimitsModel(
    var executionTracesTotalCount: Int = 0,
    var executionTracesDroppedCount: Int = 0,
    var appFlowsTotalCount: Int = 0,
    var appFlowsDroppedCount: Int = 0
)
