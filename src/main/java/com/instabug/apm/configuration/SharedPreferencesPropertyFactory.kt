/*
 * Creates properties backed by the single SharedPreferences instance given to the factory, with
 * storage behaviour left to the base property class.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences

import com.instabug.library.internal.sharedpreferences.PreferencesProperty

class SharedPreferencesPropertyFactory(private val preferences: SharedPreferences) :
    PropertyFactory {
    override fun <T> create(key: String, defaultValue: T): PreferencesProperty<T> {
        return SharedPreferencesProperty(preferences, key, defaultValue)
    }
}
