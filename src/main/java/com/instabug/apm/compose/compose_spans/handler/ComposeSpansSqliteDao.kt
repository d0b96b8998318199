/*
 * Reads and writes the apm_compose_spans table through a database wrapper. Each operation runs
 * inside runCatching; on failure it logs and reports the error and returns a fallback (0, -1, null
 * or nothing), so no database exception reaches the caller. Recency is judged by span_id order,
 * with the highest span_id treated as newest.
 */
package com.instabug.apm.compose.compose_spans.handler

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

internal class ComposeSpansSqliteDao(
    private val databaseManager: DatabaseManager,
    private val modelContentValuesMapper: Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues>,
    private val cursorParser: Parser<Cursor, List<ComposeSpansCacheModel>>,
    private val logger: InternalLogger
) : ComposeSpansDao {

    /**
     * Each operation asks the manager for the database afresh and never closes it here.
     */
    private fun getDatabase(): SQLiteDatabaseWrapper = databaseManager.openDatabase()

    override fun deleteOldSpans(sessionId: String, limit: Int): Int {
        // Returns the number of deleted rows, or 0 on failure.
        return runCatching {
            // Keeps only the newest `limit` spans of the given session
            val where =
                "span_id NOT IN (" +
                        "SELECT span_id FROM apm_compose_spans " +
                        "WHERE session_id = ? " +
                        "ORDER BY span_id DESC " +
                        " LIMIT ?" +
                        ")"

            getDatabase().let {
                // The three arguments bind, in order, the outer session_id, the subquery's
                // session_id and the LIMIT. For a session with span_ids 1 to 205 and a limit of
                // 200, the subquery keeps 205 down to 6, so ids 1 to 5 are deleted and 5 is
                // returned; the outer session filter spares other sessions.
                it.delete(
                    "apm_compose_spans",
                    "session_id = ? AND $where",
                    arrayOf(sessionId, sessionId, limit.toString())
                )
            }
        }.onFailure { throwable ->
            reportDatabaseError(throwable)
        }.getOrDefault(0)
    }

    override fun insertSpan(model: ComposeSpansCacheModel, sessionId: String): Long {
        return runCatching {
            getDatabase().let {
                // The mapper builds the row from the model and session id; the returned row id
                // becomes -1 if anything throws.
                it.insert(
                    "apm_compose_spans",
                    null,
                    modelContentValuesMapper.map(
                        Pair(model, sessionId)
                    )
                )
            }
        }.onFailure { throwable ->
            reportDatabaseError(throwable)
        }.getOrDefault(-1)
    }

    override fun getSpans(sessionId: String): List<ComposeSpansCacheModel>? {
        return runCatching {
            getDatabase().let { database ->
                var cursor: Cursor? = null
                try {
                    // Selects all columns with no ORDER BY, so the parser receives rows in
                    // whatever order the database returns them.
                    cursor = database.query(
                        "apm_compose_spans",
                        null,
                        "session_id = ?",
                        arrayOf(sessionId),
                        null,
                        null,
                        null
                    )

                    cursorParser.parse(cursor)
                } finally {
                    // Closing in finally runs even if parsing throws; the exception is then caught
                    // by runCatching.
                    cursor?.close()
                }
            }
        }.onFailure { throwable ->
            reportDatabaseError(throwable)
        }.getOrNull()
    }

    override fun clearSpans() {
        runCatching {
            getDatabase().let {
                // A null where clause deletes every row of every session.
                it.delete(
                    "apm_compose_spans",
                    null,
                    null
                )
            }
        }.onFailure { throwable ->
            reportDatabaseError(throwable)
        }
    }

    override fun trimSpans(limit: Int) {
        runCatching {
            // Keeps only the newest `limit` spans across all sessions
            val where = "span_id NOT IN (" +
                    "SELECT span_id FROM apm_compose_spans " +
                    "ORDER BY span_id DESC " +
                    " LIMIT ?" +
                    ")"
            getDatabase().let {
                // No session filter applies here: with a limit of 1000 and 1003 rows, the three
                // lowest span_ids are deleted whatever their session, and the count is discarded.
                it.delete(
                    "apm_compose_spans",
                    where,
                    arrayOf(limit.toString())
                )
            }
        }.onFailure { throwable ->
            reportDatabaseError(throwable)
        }
    }

    private fun reportDatabaseError(throwable: Throwable) {
        // Every failure is both logged locally and reported as a non-fatal diagnostic.
        logger.error("ComposeSpans Database error", throwable)
        IBGDiagnostics.reportNonFatal(throwable, "ComposeSpans Database error")
    }
}
