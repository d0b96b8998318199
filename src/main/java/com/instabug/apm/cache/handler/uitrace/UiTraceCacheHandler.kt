/*
 * Stores UI traces and trims them by session and overall, always keeping the highest ids. The
 * implementation remembers the smallest id it inserted, and flush uses it to tell an earlier run's
 * open traces from this run's. Database calls go through onDatabase, which logs a failure and
 * returns a default.
 */
package com.instabug.apm.cache.handler.uitrace

import android.content.ContentValues
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.util.logError
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper

/** The stored UI traces; a stored open trace has a duration of -1. */
internal interface UiTraceCacheHandler {
    /** The row id, or -1. */
    fun insert(model: UiTraceCacheModel): Long
    fun update(model: UiTraceCacheModel): Int

    /** Keeps the newest [limit] traces of the session; gives the count deleted. */
    fun trimToSessionLimit(sessionId: String, limit: Int): Int

    /** Deletes the traces left open in other sessions than [sessionId]: they can no longer end. */
    fun cleanUpSession(sessionId: String)
    fun trimToStoreLimit(limit: Int)
    fun deleteAll()

    /** Deletes the traces left open by an earlier run of the app. */
    fun flush()
}

internal class UiTraceCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger
) : UiTraceCacheHandler {
    /**
     * Stays Long.MAX_VALUE until the first successful insert, so a flush before then matches every
     * open trace.
     */
    private var firstIdOfThisRun = Long.MAX_VALUE

    /**
     * On success the new id is written back into the model, where update later finds it.
     */
    override fun insert(model: UiTraceCacheModel): Long = onDatabase(-1L) {
        insert(TABLE, null, model.toContentValues()).also {
            if (it != -1L) {
                model.setId(it)
                firstIdOfThisRun = minOf(firstIdOfThisRun, it)
            }
        }
    }

    override fun update(model: UiTraceCacheModel): Int =
        onDatabase(0) { update(TABLE, model.toContentValues(), "id = ?", arrayOf(model.id.toString())) }

    /**
     * Keeps the session's limit highest ids: 7 traces with limit 5 lose the 2 lowest, and other
     * sessions are untouched.
     */
    override fun trimToSessionLimit(sessionId: String, limit: Int): Int = onDatabase(0) {
        delete(
            TABLE,
            "session_id = ? AND id NOT IN (SELECT id FROM $TABLE WHERE session_id = ? ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString())
        )
    }

    override fun cleanUpSession(sessionId: String) {
        onDatabase(0) { delete(TABLE, "session_id != ? AND duration < 0", arrayOf(sessionId)) }
    }

    override fun trimToStoreLimit(limit: Int) {
        // Same rule across all sessions; the deleted count is dropped.
        onDatabase(0) {
            delete(TABLE, "id NOT IN (SELECT id FROM $TABLE ORDER BY id DESC LIMIT ?)", arrayOf(limit.toString()))
        }
    }

    override fun deleteAll() {
        onDatabase(0) { delete(TABLE, null, null) }
    }

    override fun flush() {
        // With this run's first id at 40, an open trace 39 is deleted but an open trace 41 stays.
        onDatabase(0) { delete(TABLE, "duration < 0 AND id < ?", arrayOf(firstIdOfThisRun.toString())) }
    }

    /**
     * Unlike the flow and session handlers, a failure here is only logged, not reported.
     */
    private fun <T> onDatabase(
        default: T,
        block: SQLiteDatabaseWrapper.() -> T
    ): T = runCatching { databaseManager.openDatabase().block() }
        .onFailure { logger.logError("UI traces database error", it) }
        .getOrDefault(default)

    /**
     * No id is put, so update leaves the id column as it is.
     */
    private fun UiTraceCacheModel.toContentValues() = ContentValues().apply {
        put("session_id", sessionId)
        put("name", name)
        put("title", title)
        put("start_time", startTimeStampMicro)
        put("duration", duration)
        put("hangs_duration", hangsDuration)
        put("create_duration", createDuration)
        put("battery_level", batteryLevel)
        put("power_save_mode", isPowerSaveMode)
        put("orientation", orientation)
    }

    companion object {
        const val TABLE = "apm_ui_traces"
    }
}
