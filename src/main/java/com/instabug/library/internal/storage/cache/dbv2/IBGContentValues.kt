package com.instabug.library.internal.storage.cache.dbv2

import android.content.ContentValues

/**
 * Column values for a row. Each value carries whether its column is meant to hold sensitive
 * data; values are stored as given.
 */
class IBGContentValues {

    /**
     * Internal, so only this module reaches the Android values.
     */
    internal val contentValues = ContentValues()

    fun put(key: String, value: String?, isEncrypted: Boolean) = contentValues.put(key, value)

    fun put(key: String, value: Long?, isEncrypted: Boolean) = contentValues.put(key, value)

    fun put(key: String, value: Int?, isEncrypted: Boolean) = contentValues.put(key, value)

    /**
     * SQLite keeps Boolean values as the integers 1 and 0.
     */
    fun put(key: String, value: Boolean?, isEncrypted: Boolean) = contentValues.put(key, value)

    fun put(key: String, value: Double?, isEncrypted: Boolean) = contentValues.put(key, value)
}
