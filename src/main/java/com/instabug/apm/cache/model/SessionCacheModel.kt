/*
 * Holds one APM session's execution limits, app flows and execution traces; each part may be null.
 */
package com.instabug.apm.cache.model

import com.instabug.apm.appflow.model.AppFlowTrace

internal class SessionCacheModel(
    var executionLimits: ExecutionLimitsModel? = null,
    var appFlows: List<AppFlowTrace>? = null,
    var executionTraces: List<*>? = null
)
