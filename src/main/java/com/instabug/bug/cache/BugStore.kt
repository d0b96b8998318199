package com.instabug.bug.cache

import android.content.ContentValues
import com.instabug.bug.model.Bug
import com.instabug.library.internal.storage.cache.db.DatabaseManager

/** The saved bug reports, one row each in the `bugs` table, waiting to be synced. */
internal class BugStore {
    /**
     * Opens the database on every access instead of holding one reference.
     */
    private val database get() = DatabaseManager.getInstance().openDatabase()

    /** Sets the external id of the stored bug [id]; false when no such bug is stored. */
    fun updateExternalId(id: Long, externalId: String): Boolean {
        val values = ContentValues().apply { put(COLUMN_EXTERNAL_ID, externalId) }
        return database.update(TABLE, values, "$COLUMN_ID = ?", arrayOf(id.toString())) > 0
    }

    /**
     * Rows come ordered by id, so the lowest ids come first.
     */
    fun retrieve(): List<Bug> =
        database.query(TABLE, null, null, null, null, null, COLUMN_ID).use { cursor ->
            generateSequence { cursor.takeIf { it.moveToNext() } }.map {
                // Indexes are looked up per row, and a missing column throws.
                val externalIdIndex = it.getColumnIndexOrThrow(COLUMN_EXTERNAL_ID)
                // A SQL NULL stays null, so the sync request leaves external_id out.
                Bug(
                    it.getLong(it.getColumnIndexOrThrow(COLUMN_ID)),
                    if (it.isNull(externalIdIndex)) null else it.getString(externalIdIndex)
                )
            }.toList()
        }

    fun delete(id: Long) {
        database.delete(TABLE, "$COLUMN_ID = ?", arrayOf(id.toString()))
    }

    private companion object {
        const val TABLE = "bugs"
        const val COLUMN_ID = "id"
        const val COLUMN_EXTERNAL_ID = "external_id"
    }
}
