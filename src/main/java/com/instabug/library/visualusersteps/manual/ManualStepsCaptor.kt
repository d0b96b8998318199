/*
 * Decorates another VisualUserStepsCaptor so that manual screenshot requests reach it only when
 * ManualStepsSettings reports the feature enabled and the cool-down throttle allows a capture. In
 * every other case nothing is captured and a debug message gives the reason.
 */
package com.instabug.library.visualusersteps.manual

import com.instabug.library.util.CoolDownThrottle
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.visualusersteps.VisualUserStepsCaptor
import com.instabug.library.visualusersteps.manual.configuration.ManualStepsSettings

internal class ManualStepsCaptor(
    private val originalCaptor: VisualUserStepsCaptor,
    private val configuration: ManualStepsSettings,
    private val throttle: CoolDownThrottle
) : VisualUserStepsCaptor {
    override fun duplicateCurrentParent() {
        val captor = originalCaptor.takeIf { configuration.isEnabled() }
        if (captor != null) {
            // duplicateCurrentParent returns Unit, so the let result is never null. The message
            // after ?: is therefore logged only when the throttle check fails.
            throttle.takeIf { it.validateCoolDownPeriodHasPassed() }?.let {
                captor.duplicateCurrentParent()
            } ?: logDebug(
                "Manual Screenshot wasn't captured as the API can’t be called multiple times within 1 sec interval."
            )
        } else {
            logDebug("Manual Screenshot wasn't captured as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")
        }
    }
    private fun logDebug(message: String) {
        InstabugSDKLogger.d("IBG-Core", message)
    }
}
