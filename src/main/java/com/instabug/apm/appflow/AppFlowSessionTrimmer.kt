/*
 * Limits the app flows stored with a session before it is mapped. It loads the session's flows
 * from the handler, keeps at most requestLimit of them, newest first by timestamp, records total
 * and dropped counts on the execution limits when any were cut, and assigns the kept list to the
 * cache model.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.model.AppFlowTrace
import com.instabug.apm.cache.model.ExecutionLimitsModel
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionCacheTrimmer

internal class AppFlowSessionTrimmer(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurations
) : SessionCacheTrimmer {

    override fun applySessionLimits(sessionId: String, sessionCacheModel: SessionCacheModel) {
        val traces = handler.getAppFlowsBySession(sessionId)
        val limitedTraces = trimExcessItems(traces, configurationProvider.requestLimit)

        applyLimits(sessionCacheModel.executionLimits, limitedTraces.size, traces.size)

        sessionCacheModel.appFlows = limitedTraces
    }

    private fun trimExcessItems(
        traces: List<AppFlowTrace>,
        maxItems: Int
    ): List<AppFlowTrace> {
        // Example: 12 flows with a limit of 10 keeps the 10 newest and records a total of 12 and 2
        // dropped; at or under the limit the original order is kept.
        return if (traces.size > maxItems) {
            traces
                .sortedWith(SessionEventComparator())
                .take(maxItems)
        } else traces
    }

    // Records the total and dropped counts only when some traces were trimmed
    private fun applyLimits(
        executionLimits: ExecutionLimitsModel?,
        limitedTracesCount: Int,
        tracesSize: Int
    ) {
        executionLimits
            ?.takeIf { limitedTracesCount < tracesSize }
            ?.apply {
                appFlowsTotalCount = tracesSize
                appFlowsDroppedCount = tracesSize - limitedTracesCount
            }
    }

    // Newest traces first
    private class SessionEventComparator : Comparator<AppFlowTrace> {
        override fun compare(o1: AppFlowTrace, o2: AppFlowTrace): Int =
            compareValues(o2.timeStamp, o1.timeStamp)
    }
}
