/*
 * Keeps per-session trace counters in apm_session_meta_data, one column per counter. Every setter
 * goes through set, which first ensures the session's row exists and then overwrites or adds to
 * one column. getExecutionLimits reads back only the app-flow pair.
 */
package com.instabug.apm.cache.handler.session

import com.instabug.apm.cache.model.ExecutionLimitsModel
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper

/**
 * Session metadata in one SQLite row a session, created on its first count.
 */
internal class SessionMetaDataCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger
) : SessionMetaDataCacheHandler {

    /** Runs [block] on the database; a failure is logged and reported, and gives [default]. */
    private fun <T> db(default: T, block: SQLiteDatabaseWrapper.() -> T): T = runCatching {
        databaseManager.openDatabase().block()
    }.onFailure {
        logger.error("Session metadata database error", it)
        IBGDiagnostics.reportNonFatal(it, "Session metadata database error")
    }.getOrDefault(default)

    /**
     * True only when execSQL did not throw.
     */
    private fun write(sql: String, vararg args: Any): Boolean = db(false) {
        execSQL(sql, arrayOf(*args))
        true
    }

    /**
     * The INSERT OR IGNORE runs first and makes the row when none conflicts. The UPDATE then sets
     * the column to count, or adds count when add is true: ui_traces_count 3 plus count 2 gives 5.
     * If the insert fails, the update is skipped.
     */
    private fun set(sessionId: String, column: String, count: Int, add: Boolean = false): Boolean =
        write("INSERT OR IGNORE INTO $TABLE (session_id) VALUES (?)", sessionId) &&
            write("UPDATE $TABLE SET $column = ${if (add) "$column + " else ""}? WHERE session_id = ?", count, sessionId)

    override fun setAppFlowsDroppedCount(sessionId: String, droppedCount: Int) {
        set(sessionId, "app_flows_dropped_count", droppedCount)
    }

    override fun setAppFlowsTotalCount(sessionId: String, totalCount: Int) {
        set(sessionId, "app_flows_count", totalCount)
    }

    /**
     * A session without a row, or a failed read, gives a model whose counts are all 0.
     */
    override fun getExecutionLimits(sessionId: String): ExecutionLimitsModel = db(null) {
        rawQuery("SELECT app_flows_count, app_flows_dropped_count FROM $TABLE WHERE session_id = ?", arrayOf(sessionId))
            .use { if (it.moveToFirst()) ExecutionLimitsModel(appFlowsTotalCount = it.getInt(0), appFlowsDroppedCount = it.getInt(1)) else null }
    } ?: ExecutionLimitsModel()

    /**
     * Adds to the current value; false when either statement failed.
     */
    override fun incrementUiTraceCount(sessionId: String, count: Int): Boolean =
        set(sessionId, "ui_traces_count", count, add = true)

    override fun addDroppedCount(sessionId: String, count: Int) {
        set(sessionId, "ui_traces_dropped_count", count, add = true)
    }

    /**
     * Zeroes the UI trace counters in every session's row, not one session's.
     */
    override fun clearUiTraceMetaData() {
        write("UPDATE $TABLE SET ui_traces_count = ?, ui_traces_dropped_count = ?", 0, 0)
    }

    override fun setComposeSpansCount(sessionId: String, count: Int) {
        set(sessionId, "compose_spans_count", count)
    }

    override fun setDroppedComposeSpansCount(sessionId: String, count: Int) {
        set(sessionId, "compose_spans_dropped_count", count)
    }

    override fun clear() {
        write("DELETE FROM $TABLE")
    }

    companion object {
        const val TABLE = "apm_session_meta_data"
    }
}
