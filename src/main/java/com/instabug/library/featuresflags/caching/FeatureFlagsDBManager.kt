/*
 * Stores flags as key and value rows. Because save removes a key's old row before inserting, row
 * ids follow save order. So fetch, sorted by rowid, returns the oldest saved flag first, while
 * trimToLimit deletes all but the highest row ids.
 */
package com.instabug.library.featuresflags.caching

import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.library.internal.storage.cache.dbv2.kDelete
import com.instabug.library.internal.storage.cache.dbv2.kQuery
import com.instabug.library.util.extenstions.getString

/**
 * The feature flags table: one row a key, the latest saved last. Nothing is read or written
 * before the SDK has a database.
 */
internal class FeatureFlagsDBManager : FeatureFlagsCache {

    /**
     * The database is read on each use, so one that appears later is picked up; while it is null
     * every method does nothing and fetch returns null.
     */
    private val database get() = IBGDbManager.getInstance()

    override fun fetch(filterByBugId: Float): List<IBGFeatureFlag>? =
        database?.kQuery(TABLE, orderBy = "rowid")?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(IBGFeatureFlag(cursor.getString(COLUMN_KEY), cursor.getString(cursor.getColumnIndex(COLUMN_VALUE))))
                }
            }
        }

    override fun deleteAll() {
        database?.kDelete(TABLE)
    }

    /** Keeps the [limit] latest saved flags. */
    override fun trimToLimit(limit: Int) {
        // Example: rows 1 to 5 with a limit of 3 keep 3, 4 and 5 and delete 1 and 2; a limit of 0
        // deletes every row.
        database?.kDelete(
            TABLE,
            "rowid NOT IN (SELECT rowid FROM $TABLE ORDER BY rowid DESC LIMIT ?)",
            listOf(IBGWhereArg(limit.toString(), false))
        )
    }

    override fun insert(vararg flags: IBGFeatureFlag) = flags.forEach { save(it.key, it.value) }

    /**
     * Each key is saved with a null value.
     */
    override fun insertKeys(keys: List<String>) = keys.forEach { save(it, null) }

    /** A saved key replaces its earlier row and becomes the latest. */
    private fun save(key: String, value: String?) {
        val database = database ?: return
        database.kDelete(TABLE, "$COLUMN_KEY = ?", listOf(IBGWhereArg(key, false)))
        database.insert(TABLE, null, IBGContentValues().apply {
            put(COLUMN_KEY, key, false)
            put(COLUMN_VALUE, value, false)
        })
    }

    companion object {
        const val TABLE = "feature_flags"
        private const val COLUMN_KEY = "key"
        private const val COLUMN_VALUE = "value"
    }
}
