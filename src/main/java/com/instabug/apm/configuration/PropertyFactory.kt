/*
 * Makes preferences-backed properties from a key and a default value.
 */
package com.instabug.apm.configuration

import com.instabug.library.internal.sharedpreferences.PreferencesProperty

interface PropertyFactory {
    fun <T> create(key: String, defaultValue: T): PreferencesProperty<T>
}
