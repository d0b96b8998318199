/*
 * Finished traces move from memory into the database through this handler. persist writes one row
 * per trace and then trims the table in the same block, and reset empties the table. Both go
 * through write, so every database error ends up in diagnostics instead of reaching the caller.
 */
package com.instabug.apm.webview.webview_trace.handler

import android.content.ContentValues
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurations
import com.instabug.apm.webview.webview_trace.model.MappedTraceModel
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import org.json.JSONObject

/**
 * Stores finished traces in the table apm_webview_traces, keeping the newest ones up to the
 * store limit.
 */
internal class WebViewTraceEventHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val configurations: WebViewTraceConfigurations
) : WebViewTraceEventHandler {

    /**
     * The trim keeps only the rows with the highest ids, up to the store limit. For example, with
     * a limit of 3 and ids 1 to 4 after the insert, the subquery picks 4, 3 and 2, so row 1 is
     * deleted. A limit of 0 selects nothing, so every row is deleted, including the new one.
     */
    override fun persist(model: MappedTraceModel, traceId: Long) = write {
        insert(TABLE, null, ContentValues().apply {
            put("ui_trace_id", traceId)
            put("url", model.url)
            put("position", model.position)
            put("start_time", model.startTimeMicro)
            put("duration", model.durationMicro)
            put("partial", model.isPartial)
            // The vitals are stored as one JSON object string, keyed by the vitals' names.
            put("vitals", JSONObject(model.vitals).toString())
        })
        delete(
            TABLE, "id NOT IN (SELECT id FROM $TABLE ORDER BY id DESC LIMIT ?)",
            arrayOf(configurations.getStoreLimit().toString())
        )
    }

    override fun reset() = write { delete(TABLE, null, null) }

    private fun write(block: SQLiteDatabaseWrapper.() -> Unit) {
        // Any throw from opening the database or from the block is caught and reported as
        // non-fatal, never rethrown. A throw in the insert ends the block before the trim runs.
        runCatching { databaseManager.openDatabase().block() }
            .onFailure { IBGDiagnostics.reportNonFatal(it, "WebView traces database error") }
    }

    private companion object {
        const val TABLE = "apm_webview_traces"
    }
}
