package com.instabug.library.util.extenstions

import android.database.Cursor
import com.instabug.library.internal.storage.cache.dbv2.IBGCursor
import org.json.JSONArray

/** The elements of this array followed by those of [other]; null only when both are null. */
operator fun JSONArray?.plus(other: JSONArray?): JSONArray? {
    // With one side null, the other array itself is returned, not a copy.
    if (this == null || other == null) return this ?: other
    // With both present, a new array is built and neither input is changed.
    return JSONArray().also { result ->
        for (i in 0 until length()) result.put(get(i))
        for (i in 0 until other.length()) result.put(other.get(i))
    }
}

/**
 * Any nonzero value reads as true.
 */
fun Cursor.getBoolean(columnIndex: Int): Boolean = getInt(columnIndex) != 0

fun IBGCursor.getLong(column: String): Long = getLong(getColumnIndex(column))

fun IBGCursor.getString(column: String): String = getString(getColumnIndex(column))
