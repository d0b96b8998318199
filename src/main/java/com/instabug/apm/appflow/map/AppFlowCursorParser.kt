/*
 * Reads a database cursor of joined flow and attribute rows into AppFlowTrace objects, grouping
 * consecutive rows that share a flow id into one trace. Each trace gets its own attribute map, and
 * later rows for the same flow fill that map.
 */
package com.instabug.apm.appflow.map

import android.database.Cursor
import com.instabug.apm.appflow.model.AppFlowTrace
import com.instabug.library.parse.Parser
import com.instabug.library.util.extenstions.getBoolean

/**
 * A parser to convert [Cursor] into [AppFlowTrace] which can be used to convert
 * [Cursor] from the database into a list of [AppFlowTrace].
 */
internal class AppFlowCursorParser : Parser<Cursor?, List<AppFlowTrace>?> {

    fun parseFlows(cursor: Cursor?): List<AppFlowTrace>? {
        cursor ?: return null
        // An empty cursor returns null rather than an empty list, the same as a null cursor.
        val flowsCursor = if (cursor.moveToFirst()) cursor else null
        flowsCursor ?: return null
        val traces = mutableListOf<AppFlowTrace>()

        // getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is missing
        // from the query.
        val idColumn = flowsCursor.getColumnIndexOrThrow("id")
        val nameColumn = flowsCursor.getColumnIndexOrThrow("name")
        val startTimeStampColumn = flowsCursor.getColumnIndexOrThrow("start_time_stamp_mu")
        val startTimeColumn = flowsCursor.getColumnIndexOrThrow("start_time_mu")
        val endTimeColumn = flowsCursor.getColumnIndexOrThrow("end_time_mu")
        val endReasonColumn = flowsCursor.getColumnIndexOrThrow("end_reason")
        val isBackgroundColumn = flowsCursor.getColumnIndexOrThrow("is_background")
        val firstCoreSessionIdColumn = flowsCursor.getColumnIndexOrThrow("first_core_session_id")
        val keyColumn = flowsCursor.getColumnIndexOrThrow("key")
        val valueColumn = flowsCursor.getColumnIndexOrThrow("value")

        // Starting at -1 makes the first row always open a new trace, provided no real id is -1.
        var currentFlowId = -1L
        var attributes: HashMap<String, String>? = null

        // Rows are joined flow/attribute rows; a new flow starts when the id changes
        do {
            val flowId = flowsCursor.getLong(idColumn)
            // Rows for the same flow must be adjacent: a flow id that reappears after another id
            // creates a second trace.
            if (currentFlowId != flowId) {
                // The same map is handed to the trace, so keys added on later rows show up in this
                // trace.
                attributes = HashMap()
                traces.add(
                    AppFlowTrace(
                        flowsCursor.getString(nameColumn),
                        flowsCursor.getLong(startTimeStampColumn),
                        flowsCursor.getLong(startTimeColumn),
                        if (flowsCursor.isNull(endTimeColumn)) null
                        else flowsCursor.getLong(endTimeColumn),
                        flowsCursor.getInt(endReasonColumn),
                        flowsCursor.getBoolean(isBackgroundColumn),
                        flowsCursor.getString(firstCoreSessionIdColumn),
                        attributes
                    )
                )
                currentFlowId = flowId
            }

            val key = flowsCursor.getString(keyColumn)
            // continue in a do-while still runs moveToNext, so a flow row without an attribute is
            // kept with no entry; for example, rows (1,a,x), (1,b,y), (2,null,null) give two
            // traces, {a=x, b=y} and {}.
            key ?: continue
            val value = flowsCursor.getString(valueColumn)
            value ?: continue

            // A repeated key within one flow keeps the value from the last row.
            attributes?.set(key, value)
        } while (flowsCursor.moveToNext())

        return traces
    }

    override fun parse(from: Cursor?): List<AppFlowTrace>? = parseFlows(from)
}
