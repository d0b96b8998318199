/*
 * Reads and writes core session rows through a database manager that the provider supplies on each
 * call, so a call does nothing when the provider gives null. A row is inserted when a session
 * starts, gets its duration when the session finishes, and carries session replay flags. Those
 * flags, together with the duration, decide when the row is ready to sync. The sync reads finished
 * rows whose replay is evaluated or disabled as JSON objects, and rows are deleted by id once
 * handled.
 */
package com.instabug.library.sessionV3.cache

import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues
import com.instabug.library.internal.storage.cache.dbv2.IBGCursor
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.library.internal.storage.cache.dbv2.asArgs
import com.instabug.library.internal.storage.cache.dbv2.joinToArgs
import com.instabug.library.internal.storage.cache.dbv2.kDelete
import com.instabug.library.internal.storage.cache.dbv2.kQuery
import com.instabug.library.model.v3Session.CachedSession
import com.instabug.library.model.v3Session.IBGSession
import com.instabug.library.model.v3Session.SessionInfo
import org.json.JSONObject

/** The core sessions, in the core_sessions table. Without a database every call does nothing. */
class SessionCacheManager(private val dbProvider: () -> IBGDbManager?) {

    /**
     * Writes only the start values; duration, metadata and the replay flags are not written here.
     */
    fun insert(session: IBGSession, info: SessionInfo) {
        dbProvider()?.insert(TABLE, null, IBGContentValues().apply {
            put("id", session.id, true)
            put("start_time", session.startTime.startTimeMicros, true)
            // The unsigned partial id is stored as a Long, so large values stay positive: UInt
            // 4294967295 is saved as 4294967295, not -1.
            put("partial_id", session.partialId.toLong(), true)
            put("background", session.startTime.isBackground, true)
            put("app_token", info.appToken, true)
            put("os", info.os, true)
            put("user_id", info.userId, true)
        })
    }

    /**
     * The duration is in microseconds. A value above zero is what marks the row as finished for
     * querySessionsReadyToSync.
     */
    fun finish(id: String, durationMicros: Long) {
        update(id, IBGContentValues().apply { put("duration_micros", durationMicros, true) })
    }

    /** The sessions whose replay is enabled and whose evaluation state is [evaluated]. */
    fun querySessionsBySrEvaluated(evaluated: Boolean): List<CachedSession> =
        dbProvider()?.kQuery(
            TABLE,
            query = "sr_evaluated = ? AND sr_enabled = 1" to listOf(IBGWhereArg(if (evaluated) "1" else "0", true))
        )?.use { it.toSessions() } ?: emptyList()

    /**
     * Both querySessionsBySrEvaluated and querySessionsReadyToSync read this flag.
     */
    fun updateSrEvaluated(id: String, evaluated: Boolean) {
        update(id, IBGContentValues().apply { put("sr_evaluated", evaluated, true) })
    }

    /**
     * With replay off, the row can sync without waiting for an evaluation, and
     * querySessionsBySrEvaluated no longer returns it.
     */
    fun disableSessionsSR(id: String) {
        update(id, IBGContentValues().apply { put("sr_enabled", false, true) })
    }

    /** Finished sessions that session replay has evaluated or that have no replay, as JSON rows. */
    fun querySessionsReadyToSync(): List<JSONObject> =
        dbProvider()?.kQuery(TABLE, query = "duration_micros > 0 AND (sr_evaluated = 1 OR sr_enabled = 0)" to emptyList())
            ?.use { cursor ->
                val rows = mutableListOf<JSONObject>()
                // Each row becomes one JSON object. Null columns are left out and every value is
                // read as a string, so numbers and flags arrive as text; for example,
                // duration_micros arrives as "1500000".
                while (cursor.moveToNext()) {
                    rows += JSONObject().apply {
                        cursor.columnNames.forEachIndexed { i, name -> if (!cursor.isNull(i)) put(name, cursor.getString(i)) }
                    }
                }
                rows
            } ?: emptyList()

    /**
     * Removes all the given ids in one statement, with the ids passed as where arguments.
     */
    fun delete(ids: List<String>) {
        dbProvider()?.kDelete(TABLE, "id IN ${ids.joinToArgs()}", ids.asArgs())
    }

    /**
     * Each update targets one row by id, so an unknown id changes nothing.
     */
    private fun update(id: String, values: IBGContentValues) {
        dbProvider()?.update(TABLE, values, "id = ?", listOf(IBGWhereArg(id, true)))
    }

    /**
     * Reads rows while moveToNext succeeds, mapping each one into a CachedSession with its info.
     */
    private fun IBGCursor.toSessions(): List<CachedSession> {
        val sessions = mutableListOf<CachedSession>()
        while (moveToNext()) {
            sessions += CachedSession(
                id = getString(getColumnIndexOrThrow("id")),
                metadata = getString(getColumnIndexOrThrow("metadata")),
                durationMicros = getLong(getColumnIndexOrThrow("duration_micros")),
                info = SessionInfo(
                    appToken = getString(getColumnIndexOrThrow("app_token")),
                    os = getString(getColumnIndexOrThrow("os")),
                    userId = getString(getColumnIndexOrThrow("user_id"))
                )
            )
        }
        return sessions
    }

    private companion object {
        const val TABLE = "core_sessions"
    }
}
