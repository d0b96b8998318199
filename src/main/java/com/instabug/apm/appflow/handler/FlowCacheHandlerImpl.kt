/*
 * Stores app flows and their attributes in two SQLite tables. A flow is running while both
 * end_time_mu and end_reason are null, and most writes target the running rows of one app launch.
 * A named flow is found by name plus launch id, and attributes are reached through that running
 * flow's id. Every database call goes through db, which opens the database, runs the block and
 * turns any throw into a default.
 */
package com.instabug.apm.appflow.handler

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.appflow.handler.FlowCacheHandler.Companion.END_REASON_ABANDONED
import com.instabug.apm.appflow.handler.FlowCacheHandler.Companion.END_REASON_FORCE_ABANDONED
import com.instabug.apm.appflow.handler.FlowCacheHandler.Companion.STATE_BACKGROUND
import com.instabug.apm.appflow.handler.FlowCacheHandler.Companion.STATE_FOREGROUND
import com.instabug.apm.appflow.model.AppFlowLaunchSpan
import com.instabug.apm.appflow.model.AppFlowTimedAttribute
import com.instabug.apm.appflow.model.AppFlowTrace
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

/**
 * FlowCacheHandler over SQLite. Each operation logs and reports its own failure and then gives
 * 0, -1, an empty list or null.
 */
internal class FlowCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val flowMapper: Mapper<AppFlowLaunchSpan, ContentValues>,
    private val attributeMapper: Mapper<AppFlowTimedAttribute, ContentValues>,
    private val cursorParser: Parser<Cursor?, List<AppFlowTrace>?>,
    private val logger: InternalLogger
) : FlowCacheHandler {

    /**
     * The block runs with the opened database as its receiver, so errors from the mappers and
     * parser inside it also yield default.
     */
    private fun <T> db(default: T, block: SQLiteDatabaseWrapper.() -> T): T = runCatching {
        databaseManager.openDatabase().block()
    }.onFailure {
        logger.error("App flows database error", it)
        IBGDiagnostics.reportNonFatal(it, "App flows database error")
    }.getOrDefault(default)

    private fun updateFlows(values: ContentValues, where: String, vararg args: String) =
        db(0) { update(FLOWS, values, where, arrayOf(*args)) }

    /**
     * The writers for end reason, app state, background flag and session id all go through here.
     */
    private fun updateRunning(values: ContentValues, appLaunchId: String) =
        updateFlows(values, "app_launch_id = ? AND $RUNNING", appLaunchId)

    /**
     * Reads the first column of the first row; an empty result and a failure both give 0.
     */
    private fun count(sql: String, vararg args: String): Int = db(0) {
        rawQuery(sql, arrayOf(*args)).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    override fun insertFlow(span: AppFlowLaunchSpan): Long = db(-1L) { insert(FLOWS, null, flowMapper.map(span)) }

    /**
     * Only a running flow matches, so a second call for the same name changes 0 rows.
     */
    override fun setFlowEndReason(name: String, endReason: Int, appLaunchId: String): Int =
        updateFlows(ContentValues().apply { put("end_reason", endReason) }, NAMED_RUNNING, name, appLaunchId)

    override fun setFlowEndTime(name: String, endTimeMicro: Long, appLaunchId: String): Int =
        updateFlows(ContentValues().apply { put("end_time_mu", endTimeMicro) }, NAMED_RUNNING, name, appLaunchId)

    /**
     * RUNNING_ID adds two placeholders after key, so the arguments must be key, name, then launch
     * id.
     */
    override fun updateAttribute(name: String, key: String, value: String, appLaunchId: String): Int = db(0) {
        update(
            ATTRIBUTES, ContentValues().apply { put("value", value) },
            "key = ? AND flow_id IN ($RUNNING_ID)", arrayOf(key, name, appLaunchId)
        )
    }

    /**
     * Looks up the running flow's id first, then inserts under it. Without a running flow the
     * cursor has no row, the lookup gives null, and -1 is returned without an insert.
     */
    override fun insertAttribute(name: String, key: String, value: String, appLaunchId: String): Long = db(-1L) {
        rawQuery(RUNNING_ID, arrayOf(name, appLaunchId)).use { if (it.moveToFirst()) it.getLong(0) else null }
            ?.let { flowId -> insert(ATTRIBUTES, null, attributeMapper.map(AppFlowTimedAttribute(flowId, key, value))) }
            ?: -1L
    }

    override fun deleteAttribute(name: String, key: String, appLaunchId: String): Int = db(0) {
        delete(ATTRIBUTES, "key = ? AND flow_id IN ($RUNNING_ID)", arrayOf(key, name, appLaunchId))
    }

    override fun getAttributeCount(name: String, appLaunchId: String): Int =
        count("SELECT COUNT(*) FROM $ATTRIBUTES WHERE flow_id IN ($RUNNING_ID)", name, appLaunchId)

    override fun endRunningFlows(appLaunchId: String, endReason: Int): Int =
        updateRunning(ContentValues().apply { put("end_reason", endReason) }, appLaunchId)

    /**
     * A null isBackground leaves is_background as it was, because the key is never put.
     */
    override fun setAppState(state: Int, isBackground: Boolean?, appLaunchId: String): Int =
        updateRunning(ContentValues().apply {
            put("state", state)
            isBackground?.let { put("is_background", it) }
        }, appLaunchId)

    override fun setBackground(isBackground: Boolean, appLaunchId: String): Int =
        updateRunning(ContentValues().apply { put("is_background", isBackground) }, appLaunchId)

    /**
     * Two updates run in order: background flows of other launches become abandoned, then
     * foreground ones force-abandoned. Rows ended by the first update are no longer running, so
     * the second skips them. The current launch never matches, and a flow with any other state
     * stays running.
     */
    override fun endFlowsOfOtherLaunches(appLaunchId: String) {
        listOf(STATE_BACKGROUND to END_REASON_ABANDONED, STATE_FOREGROUND to END_REASON_FORCE_ABANDONED)
            .forEach { (state, reason) ->
                updateFlows(
                    ContentValues().apply { put("end_reason", reason) },
                    "app_launch_id != ? AND state = ? AND $RUNNING", appLaunchId, state.toString()
                )
            }
    }

    /**
     * Attributes go before flows within one db call; if the first delete throws, the second does
     * not run.
     */
    override fun clear() {
        db(Unit) {
            delete(ATTRIBUTES, null, null)
            delete(FLOWS, null, null)
        }
    }

    /**
     * Only fills a missing value: a running flow that already has a first core session id keeps
     * it.
     */
    override fun setCoreSessionId(coreSessionId: String, appLaunchId: String) {
        updateFlows(
            ContentValues().apply { put("first_core_session_id", coreSessionId) },
            "first_core_session_id IS NULL AND app_launch_id = ? AND $RUNNING", appLaunchId
        )
    }

    override fun setSessionId(sessionId: String, appLaunchId: String): Int =
        updateRunning(ContentValues().apply { put("apm_session_id", sessionId) }, appLaunchId)

    /**
     * The LEFT JOIN gives one row per attribute, and one row with null key and value for a flow
     * without any. ORDER BY f.id keeps each flow's rows together for cursorParser, and a null
     * parse becomes an empty list.
     */
    override fun getEndedFlows(sessionId: String): List<AppFlowTrace> = db(null) {
        rawQuery(
            "SELECT f.id, f.name, f.start_time_stamp_mu, f.start_time_mu, f.end_time_mu, f.end_reason, " +
                "f.is_background, f.first_core_session_id, a.key, a.value FROM $FLOWS f " +
                "LEFT JOIN $ATTRIBUTES a ON a.flow_id = f.id WHERE f.apm_session_id = ? AND NOT ($RUNNING) ORDER BY f.id",
            arrayOf(sessionId)
        ).use { cursorParser.parse(it) }
    } ?: emptyList()

    /**
     * One ? per session id, with appLaunchId bound last: ids [a, b] give IN (?, ?) and args [a, b,
     * launch]. A session holding only this launch's running flows is left out.
     */
    override fun getSessionIdsWithFlows(sessionIds: List<String>, appLaunchId: String): List<String>? = db(null) {
        rawQuery(
            "SELECT DISTINCT apm_session_id FROM $FLOWS WHERE apm_session_id IN " +
                "(${sessionIds.joinToString { "?" }}) AND NOT (app_launch_id = ? AND $RUNNING)",
            (sessionIds + appLaunchId).toTypedArray()
        ).use { cursor -> List(cursor.count) { cursor.moveToPosition(it); cursor.getString(0) } }
    }

    override fun getFlowsCount(sessionId: String): Int = count("SELECT COUNT(*) FROM $FLOWS WHERE apm_session_id = ?", sessionId)

    /**
     * Keeps the limit newest flows by start_time_stamp_mu: 12 flows with limit 10 lose the 2
     * oldest. The second delete then drops attributes of missing flows in any session; the result
     * counts deleted flows only.
     */
    override fun trimFlows(sessionId: String, limit: Int): Int = db(0) {
        delete(
            FLOWS, "apm_session_id = ? AND id NOT IN (SELECT id FROM $FLOWS WHERE apm_session_id = ? " +
                "ORDER BY start_time_stamp_mu DESC LIMIT ?)", arrayOf(sessionId, sessionId, limit.toString())
        ).also { delete(ATTRIBUTES, "flow_id NOT IN (SELECT id FROM $FLOWS)", null) }
    }

    /**
     * The correlated subquery keeps each flow's first limit attributes by rowid, so with limit 5 a
     * flow holding 8 loses the 3 with the highest rowids.
     */
    override fun trimAttributes(sessionId: String, limit: Int): Int = db(0) {
        delete(
            ATTRIBUTES, "flow_id IN (SELECT id FROM $FLOWS WHERE apm_session_id = ?) AND rowid NOT IN " +
                "(SELECT o.rowid FROM $ATTRIBUTES o WHERE o.flow_id = $ATTRIBUTES.flow_id ORDER BY o.rowid LIMIT ?)",
            arrayOf(sessionId, limit.toString())
        )
    }

    companion object {
        const val FLOWS = "apm_app_flows"
        const val ATTRIBUTES = "apm_app_flow_attributes"
        private const val RUNNING = "end_time_mu IS NULL AND end_reason IS NULL"
        private const val NAMED_RUNNING = "name = ? AND app_launch_id = ? AND $RUNNING"
        /**
         * Subquery for the named running flow's id; its placeholders take name, then launch id.
         */
        private const val RUNNING_ID = "SELECT id FROM $FLOWS WHERE $NAMED_RUNNING"
    }
}
