/*
 * Points generic preference properties at the shared bug-reporting SharedPreferences, so each
 * value built here is stored there.
 */
package com.instabug.bug.preferences

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class BugPreferenceProperty<T>(key: String, defaultValue: T) :
    PreferencesProperty<T>(key, defaultValue) {
    override fun getPref(): SharedPreferences? = prefs
}
