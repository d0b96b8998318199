/*
 * Lazily opens the bug-reporting SharedPreferences from the application context and offers a
 * factory that turns key/default pairs into properties backed by that instance.
 */
package com.instabug.bug.preferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.nullRetryLazy

private val prefsLazy = nullRetryLazy(initializer = SharedPrefsInitializer)

internal val prefs by prefsLazy

internal fun <T> createProperty(keyValue: Pair<String, T>): BugPreferenceProperty<T> =
    BugPreferenceProperty(keyValue.first, keyValue.second)

/**
 * Returns null when no application context is available yet, which leaves prefs null.
 */
private object SharedPrefsInitializer : () -> SharedPreferences? {
    override fun invoke(): SharedPreferences? {
        return Instabug.getApplicationContext()?.let {
            CoreServiceLocator.getInstabugSharedPreferences(it, "instabug_bug_reporting")
        }
    }

}
