package com.instabug.apm.configuration

import android.content.SharedPreferences

import com.instabug.library.internal.sharedpreferences.PreferencesProperty

/**
 * Preferences property backed by the given shared preferences.
 * Subclasses can extend this to change how values are stored.
 */
open class SharedPreferencesProperty<T>(
    // The shared preferences instance to use for this property
    private val preferences: SharedPreferences,
    key: String, defaultValue: T
) : PreferencesProperty<T>(key, defaultValue) {
    /**
     * Every property reads and writes the preferences instance passed in.
     */
    override fun getPref(): SharedPreferences {
        return preferences
    }
}
