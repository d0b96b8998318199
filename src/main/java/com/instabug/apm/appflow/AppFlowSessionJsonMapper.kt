/*
 * Adds an app flow and execution trace section under "ts" to a session's JSON. It runs only when
 * the session has execution limits and any app flows or recorded totals, then derives excess and
 * dropped counts per trace kind from those limits, sums them, and writes them with the mapped
 * traces. Keys with zero or empty values are left out of the section.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.model.AppFlowTrace
import com.instabug.apm.cache.model.ExecutionLimitsModel
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionJsonMapper
import com.instabug.library.map.Mapper
import com.instabug.library.util.extenstions.plus
import org.json.JSONArray
import org.json.JSONObject

internal class AppFlowSessionJsonMapper(
    private val appFlowMapper: Mapper<List<AppFlowTrace>?, JSONArray?>,
    private val executionTraceMapper: Mapper<List<*>?, JSONArray?>
) : SessionJsonMapper {

    override fun mapToJson(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        model.executionLimits
            ?.takeIf { hasAnyItems(it, model.appFlows?.size ?: 0) }
            ?.apply {
                // Each range holds the unsent count minus the dropped count, and the dropped count
                val excessExecutionTracesRange =
                    executionTracesTotalCount.takeIf { it > 0 }
                        ?.let { it - (model.executionTraces?.size ?: 0) }
                        ?.takeIf { it > 0 }
                        ?.let { item ->
                            (item to executionTracesDroppedCount)
                                .takeIf { (notSentCount, limitDroppedCount) -> notSentCount >= limitDroppedCount }
                        }?.let { (notSentCount, limitDroppedCount) ->
                            (notSentCount - limitDroppedCount) to limitDroppedCount
                        } ?: (0 to 0)

                // Example: 10 recorded app flows with 6 kept gives 4 unsent; 3 dropped yields (1,
                // 3), while 5 dropped exceeds 4 and yields (0, 0), as does a total of zero.
                val excessAppFlowsRange =
                    appFlowsTotalCount.takeIf { it > 0 }
                        ?.let { it - (model.appFlows?.size ?: 0) }
                        ?.takeIf { it > 0 }
                        ?.let { item ->
                            (item to appFlowsDroppedCount)
                                .takeIf { (notSentCount, limitDroppedCount) -> notSentCount >= limitDroppedCount }
                        }?.let { (notSentCount, limitDroppedCount) ->
                            (notSentCount - limitDroppedCount) to limitDroppedCount
                        } ?: (0 to 0)

                val (executionTracesExcess, executionTracesDropped) = excessExecutionTracesRange
                val (appFlowsExcess, appFlowsDropped) = excessAppFlowsRange

                // Excess and dropped counts of both kinds are summed into single values.
                val totalExcessCount = executionTracesExcess + appFlowsExcess
                val totalDroppedCount = executionTracesDropped + appFlowsDropped

                // Execution traces are mapped first, then combined with the mapped app flows using
                // the library's plus.
                val traces = (executionTraceMapper.map(model.executionTraces) + appFlowMapper.map(model.appFlows))
                val traceLimits = JSONObject().apply {
                    if (totalExcessCount > 0) {
                        put("dcsl", totalExcessCount)
                    }

                    if (totalDroppedCount > 0) {
                        put("dcrl", totalDroppedCount)
                    }

                    if ((traces?.length() ?: 0) > 0) {
                        put("tl", traces)
                    }
                }

                // "ts" is written even when all three keys were left out, as long as hasAnyItems
                // passed.
                sessionJsonObject.put("ts", traceLimits)
            }
    }

    /**
     * For example, no app flows and both totals zero gives false, so the session JSON is left
     * unchanged.
     */
    private fun hasAnyItems(limits: ExecutionLimitsModel, appFlowsCount: Int): Boolean =
        appFlowsCount + limits.appFlowsTotalCount + limits.executionTracesTotalCount > 0

    companion object
}
