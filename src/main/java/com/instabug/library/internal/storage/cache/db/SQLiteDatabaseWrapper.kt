/*
 * Passes each call straight to the wrapped SQLiteDatabase with the same arguments and results, so
 * callers depend on this class rather than on the platform type.
 */
package com.instabug.library.internal.storage.cache.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class SQLiteDatabaseWrapper(private val database: SQLiteDatabase) {

    /**
     * Returns the new row id, or -1 when the platform insert fails.
     */
    fun insert(table: String, nullColumnHack: String?, values: ContentValues?): Long =
        database.insert(table, nullColumnHack, values)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        database.update(table, values, whereClause, whereArgs)

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        database.delete(table, whereClause, whereArgs)

    fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String? = null
    ): Cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)

    /**
     * bindArgs fill the statement's ? placeholders in order.
     */
    fun execSQL(sql: String, bindArgs: Array<out Any?>) = database.execSQL(sql, bindArgs)

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = database.rawQuery(sql, selectionArgs)
}
