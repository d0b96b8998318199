/*
 * Keeps the manual steps enabled flag in a corePref-backed property, so isEnabled returns the last
 * value passed to setEnabled and false before any value is stored.
 */
package com.instabug.library.visualusersteps.manual.configuration

import com.instabug.library.internal.sharedpreferences.corePref

internal class PrefsManualStepsSettings : ManualStepsSettings {

    private var enabledPref by corePref<Boolean>(KEY_MANUAL_STEPS_ENABLED, false)

    override fun isEnabled() = enabledPref

    override fun setEnabled(enabled: Boolean) {
        enabledPref = enabled
    }

    private companion object {
        const val KEY_MANUAL_STEPS_ENABLED = "key_manual_user_steps_enabled"
    }
}
