package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * A property delegate over one key of a SharedPreferences file. The value is read once from the
 * file and then kept in memory; setting it keeps the new value and writes it. While there is no
 * file (no context yet) reads give the default and writes are dropped.
 */
abstract class PreferencesProperty<T>(private val key: String, private val defaultValue: T) {

    private val lock = Any()
    private var cached: T? = null
    /**
     * isCached tells a cached null apart from nothing read yet.
     */
    private var isCached = false

    abstract fun getPref(): SharedPreferences?

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = synchronized(lock) {
        if (isCached) return cached as T
        // Without a file the default is returned but not cached, so a read after the start still
        // reads the file.
        val pref = getPref() ?: return defaultValue
        return read(pref).also {
            cached = it
            isCached = true
        }
    }

    open operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(lock) {
            cached = value
            isCached = true
        }
        // The value is written outside the lock. With no file the write is dropped, but the value
        // stays in memory.
        persistValue(value)
    }

    /** Forgets the value, so it reads back as the default. */
    open fun clear() {
        synchronized(lock) {
            cached = null
            isCached = false
        }
        clearPersistedValue()
    }

    /** Writes the value to the file without changing the value in memory. */
    fun persistValue(value: T) {
        val editor = getPref()?.edit() ?: return
        when (value) {
            // A null removes the key, so it reads back as the default.
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            is Set<*> -> editor.putStringSet(key, value.map { it.toString() }.toSet())
            else -> SharedPreferencesConverters.converterFor(value)?.put(editor, key, value)
                ?: throw IllegalArgumentException("No preferences converter for ${value!!::class}")
        }
        editor.apply()
    }

    fun clearPersistedValue() {
        getPref()?.edit()?.remove(key)?.apply()
    }

    @Suppress("UNCHECKED_CAST")
    private fun read(pref: SharedPreferences): T {
        // Types with a converter are read through it. Other values come back raw from the file,
        // cast unchecked to T.
        SharedPreferencesConverters.converterFor(defaultValue)?.let { return it.get(pref, key, defaultValue) }
        return if (pref.contains(key)) pref.all[key] as T else defaultValue
    }
}
