/*
 * Runs inserts, updates, deletes and queries on the library database. It takes IBGContentValues
 * and IBGWhereArg lists and gives back IBGCursor. getInstance keeps one manager per
 * InstabugDbHelper, so the manager follows the helper when the application context changes.
 */
package com.instabug.library.internal.storage.cache.dbv2

import com.instabug.library.internal.storage.cache.db.InstabugDbHelper

/** The library's database through the library's own value, argument and cursor types. */
class IBGDbManager private constructor(private val helper: InstabugDbHelper) {

    /**
     * Read on every call, which lets the helper open or reopen the writable database as needed.
     */
    private val database get() = helper.writableDatabase

    fun insert(table: String, nullColumnHack: String?, values: IBGContentValues): Long =
        database.insert(table, nullColumnHack, values.contentValues)

    fun update(table: String, values: IBGContentValues, whereClause: String?, whereArgs: List<IBGWhereArg>?): Int =
        database.update(table, values.contentValues, whereClause, whereArgs?.toArray())

    fun delete(table: String, whereClause: String?, whereArgs: List<IBGWhereArg>?): Int =
        database.delete(table, whereClause, whereArgs?.toArray())

    fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: List<IBGWhereArg>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): IBGCursor? = database.query(table, columns, selection, selectionArgs?.toArray(), groupBy, having, orderBy, limit)
        ?.let(::IBGCursor)

    /**
     * Only each argument's value is passed on and the isEncrypted flag is dropped; for example,
     * [IBGWhereArg("a", true)] becomes ["a"].
     */
    private fun List<IBGWhereArg>.toArray() = map { it.value }.toTypedArray()

    companion object {
        private var instance: IBGDbManager? = null

        /** The manager over the library's database, or null before the SDK has started. */
        @JvmStatic
        @Synchronized
        fun getInstance(): IBGDbManager? {
            val helper = InstabugDbHelper.getInstance() ?: return null
            // Reuses the stored manager only while it wraps the same helper object; otherwise it
            // builds and stores a new one.
            return instance?.takeIf { it.helper === helper } ?: IBGDbManager(helper).also { instance = it }
        }
    }
}
