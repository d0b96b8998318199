package com.instabug.apm.configuration

import android.content.SharedPreferences

import kotlin.reflect.KProperty

/**
 * Shared preferences property that persists values and clears the persisted value directly.
 */
open class PersistedPreferencesProperty<T>(
    sharedPreferences: SharedPreferences,
    key: String, defaultValue: T
) : SharedPreferencesProperty<T>(sharedPreferences, key, defaultValue) {
    /**
     * Writes go straight to persistValue instead of the inherited setter.
     */
    override fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: T
    ) {
        persistValue(value)
    }

    /**
     * Clearing removes the persisted value itself.
     */
    override fun clear() {
        clearPersistedValue()
    }
}
