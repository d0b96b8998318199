/*
 * Turns a list of AppFlowTrace into a JSONArray with one compact object per flow: its background
 * flag, name, timestamp and first session id, then a duration or a mapped end reason, and any
 * attributes.
 */
package com.instabug.apm.appflow.map

import com.instabug.apm.appflow.handler.FlowCacheHandler
import com.instabug.apm.appflow.model.AppFlowTrace
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class AppFlowJsonMapper : Mapper<List<AppFlowTrace>?, JSONArray?> {

    companion object

    @Suppress("KotlinConstantConditions")
    fun toJsonArray(from: List<AppFlowTrace>?) = from?.takeIf { it.isNotEmpty() }?.map {
        toJsonObject(it)
    }?.let {
        JSONArray(it)
    }

    private fun toJsonObject(appFlow: AppFlowTrace) = JSONObject().apply {
        appFlow.run {
            put("bg", isBackground)
            put("n", name)
            put("st", timeStamp)
            // Written as true on every flow object.
            put("if", true)
            put("fsid", firstCoreSessionId)
            // An end reason is only reported when no duration is available
            getDuration()?.let {
                put("dmus", it.toLong())
            } ?: toEndReasonString(appFlow)?.let {
                put("er", it)
            }
            // The att key is left out when a flow has no attributes.
            attributes.takeIf { it.isNotEmpty() }
                ?.let {
                    put("att", JSONObject(it))
                }
        }
    }

    /**
     * Any end reason other than the two abandonment constants maps to null, so a flow without a
     * duration and with such a reason gets neither dmus nor er.
     */
    private fun toEndReasonString(flow: AppFlowTrace) =
        when (flow.endReason) {
            FlowCacheHandler.END_REASON_ABANDONED -> "abandonment"
            FlowCacheHandler.END_REASON_FORCE_ABANDONED -> "force_abandonment"
            else -> null
        }

    override fun map(from: List<AppFlowTrace>?): JSONArray? = toJsonArray(from)
}
