/*
 * Builds PreferencesProperty delegates bound to the core preferences file, either directly or
 * through a PreferencesPropertyFactory.
 */
package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import com.instabug.library.internal.servicelocator.CoreServiceLocator

/** A property over the core preferences file. */
private class CorePreferenceProperty<T>(key: String, defaultValue: T) : PreferencesProperty<T>(key, defaultValue) {
    /**
     * Looked up on each access, so it stays null until the SDK has an application context.
     */
    override fun getPref(): SharedPreferences? = CoreServiceLocator.getCoreSharedPreferences()
}

fun <T> corePref(key: String, defaultValue: T): PreferencesProperty<T> = CorePreferenceProperty(key, defaultValue)

fun <T> corePref(keyValue: Pair<String, T>): PreferencesProperty<T> = corePref(keyValue.first, keyValue.second)

fun corePrefFactory(): PreferencesPropertyFactory = object : PreferencesPropertyFactory {
    override fun <T> create(key: String, defaultValue: T): PreferencesProperty<T> = corePref(key, defaultValue)
}
