/*
 * Creates preferences properties whose writes persist the value directly and whose clear removes
 * the persisted value, all over one SharedPreferences.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences

import com.instabug.library.internal.sharedpreferences.PreferencesProperty

class PersistedPropertyFactory(private val preferences: SharedPreferences) : PropertyFactory {
    override fun <T> create(key: String, defaultValue: T): PreferencesProperty<T> {
        return PersistedPreferencesProperty(preferences, key, defaultValue)
    }
}
