/*
 * Persists session replay metadata rows in the session_replay_metadata table through an optional
 * IBGDbManager, mapping the columns suuid, start_time, partial_id and status to SRSessionMetadata.
 * Reads go through readMetadataList; a null manager or any failure gives an empty list, and
 * failures are logged. Writes return their runCatching result with failures logged, and do nothing
 * when the manager is null.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues
import com.instabug.library.internal.storage.cache.dbv2.IBGCursor
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.library.internal.storage.cache.dbv2.asArgs
import com.instabug.library.internal.storage.cache.dbv2.joinToArgs
import com.instabug.library.internal.storage.cache.dbv2.kDelete
import com.instabug.library.internal.storage.cache.dbv2.kQuery
import com.instabug.library.util.extenstions.getLong
import com.instabug.library.util.extenstions.getOrLog
import com.instabug.library.util.extenstions.getString
import com.instabug.library.util.extenstions.logFailure

internal class SessionMetadataDatabaseStore(private val dbManager: IBGDbManager?) : SessionMetadataStore {

    private fun cursorToMetadata(cursor: IBGCursor): SRSessionMetadata = SRSessionMetadata(
        id = cursor.getString("suuid"),
        startTime = cursor.getLong("start_time"),
        partialId = cursor.getLong("partial_id").toInt().toUInt(),
        state = cursor.getString("status")
    )

    private fun SRSessionMetadata.toContentValues(): IBGContentValues {
        return IBGContentValues().apply {
            put("suuid", id, true)
            put("start_time", startTime, true)
            put("partial_id", partialId.toLong(), true)
            put("status", state, true)
        }
    }

    /**
     * Advances the cursor until moveToNext returns false; closing the cursor is left to the
     * callers' use blocks.
     */
    private fun readMetadataList(cursor: IBGCursor): List<SRSessionMetadata> {
        val result = mutableListOf<SRSessionMetadata>()
        while (cursor.moveToNext()) {
            result.add(cursorToMetadata(cursor))
        }
        return result
    }

    // Builds the "status IN (...)" selection together with its arguments
    private fun buildStatusQuery(vararg statuses: String): Pair<String, List<IBGWhereArg>> {
        // Statuses become both the IN placeholders and the matching arguments, in the same order.
        val statusList = statuses.toList()
        return "status IN ${statusList.joinToArgs()}" to statusList.asArgs()
    }

    /**
     * Returns every row without a filter or ordering; a null dbManager yields an empty list rather
     * than null.
     */
    override fun queryAll(): List<SRSessionMetadata> = runCatching {
        dbManager?.kQuery("session_replay_metadata")?.use { cursor ->
            readMetadataList(cursor)
        } ?: emptyList()
    }.getOrLog(default = emptyList(), lazyMessage = "Failed to query SR sessions")

    override fun queryByStates(vararg statuses: String): List<SRSessionMetadata> = runCatching {
        dbManager?.kQuery(
            "session_replay_metadata",
            query = buildStatusQuery(*statuses)
        )?.use { cursor ->
            readMetadataList(cursor)
        } ?: emptyList()
    }.getOrLog(default = emptyList(), lazyMessage = "Failed to query SR sessions metadata by status")

    /**
     * With a null dbManager this still yields a successful Result holding null, so success does
     * not prove a row was written.
     */
    override fun insert(metadata: SRSessionMetadata) = runCatching {
        dbManager?.insert("session_replay_metadata", null, metadata.toContentValues())
    }.logFailure("Failed to insert SR session metadata")

    override fun delete(uuid: String) = runCatching {
        dbManager?.kDelete(
            table = "session_replay_metadata",
            whereClause = "suuid = ?",
            whereArgs = listOf(IBGWhereArg(uuid, true))
        )
    }.logFailure("Failed to delete SR session metadata")

    /**
     * Updates the status of every row with this suuid whatever its current status, unlike
     * changeStates.
     */
    override fun changeState(uuid: String, status: String) = runCatching {
        dbManager?.update(
            "session_replay_metadata",
            IBGContentValues().apply { put("status", status, true) },
            "suuid = ?",
            listOf(IBGWhereArg(uuid, true))
        )
    }.logFailure("Failed to update SR session metadata status")

    /**
     * Moves only the listed sessions whose status currently equals from, so rows already in
     * another state are left alone.
     */
    override fun changeStates(uuids: List<String>, from: String, to: String) = runCatching {
        val contentValues = IBGContentValues().apply {
            put("status", to, true)
        }
        val whereClause = "suuid in ${uuids.joinToArgs()} and status = ?"
        dbManager?.update(
            "session_replay_metadata",
            contentValues,
            whereClause,
            uuids.map { IBGWhereArg(it, true) }.toMutableList().apply {
                // from goes last because its placeholder follows the IN list in whereClause; uuid
                // [a, b] with from X gives args a, b, X.
                add(IBGWhereArg(from, true))
            }
        )
    }.logFailure("Something went wrong when updating v3 sync status")
}
