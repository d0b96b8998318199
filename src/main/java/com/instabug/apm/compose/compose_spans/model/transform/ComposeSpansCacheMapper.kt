/*
 * Serializes a finished ComposeSpansModel into a cache model whose spans field is a JSON array of
 * phase objects. Slots 0 and 1 form composition, 2 and 3 measuringAndLayout, and 4 and 5
 * rendering. Each phase records its name, the start capture's microsecond timestamp and its
 * duration. A model missing any capture produces null.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansModel
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.map.Mapper

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.TimeUnit

internal class ComposeSpansCacheMapper : Mapper<ComposeSpansModel, ComposeSpansCacheModel?> {

    fun transform(from: ComposeSpansModel): ComposeSpansCacheModel? {
        if (!from.isComplete()) return null
        return ComposeSpansCacheModel(
            from.composableName,
            toJsonArray(from.captures).toString()
        )
    }

    /**
     * Because transform only calls this for complete models, every phase object is built and the
     * array always lists the three phases in this order.
     */
    private fun toJsonArray(captures: Array<EventTimeMetricCapture?>): JSONArray {
        val phases = JSONArray()

        val composition = buildPhaseObject(captures, "composition", 0, 1)
        if (composition != null) phases.put(composition)

        val measuring = buildPhaseObject(captures, "measuringAndLayout", 2, 3)
        if (measuring != null) phases.put(measuring)

        val rendering = buildPhaseObject(captures, "rendering", 4, 5)
        if (rendering != null) phases.put(rendering)

        return phases
    }

    private fun buildPhaseObject(
        captures: Array<EventTimeMetricCapture?>,
        name: String,
        startEventId: Int,
        endEventId: Int
    ): JSONObject? {
        val start = captures[startEventId] ?: return null
        val end = captures[endEventId] ?: return null
        // Duration comes from the nanosecond readings, not the timestamps: a start of 2,000,000 ns
        // and an end of 5,000,000 ns give 3000 microseconds.
        val durationMicros = TimeUnit.NANOSECONDS.toMicros(end.nanoTime - start.nanoTime)
        return JSONObject().apply {
            put("n", name)
            put("st", start.timeStampMicro)
            put("dmus", durationMicros)
        }
    }

    override fun map(input: ComposeSpansModel): ComposeSpansCacheModel? = transform(input)
}
