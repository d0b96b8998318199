/*
 * Creates a PreferencesProperty for a key and default, over whichever file the implementation
 * picks.
 */
package com.instabug.library.internal.sharedpreferences

interface PreferencesPropertyFactory {
    fun <T> create(key: String, defaultValue: T): PreferencesProperty<T>
}
