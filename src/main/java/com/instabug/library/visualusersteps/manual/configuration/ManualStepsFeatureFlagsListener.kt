/*
 * Copies the manual_screenshot flag from each feature-flags response into ManualStepsSettings. A
 * missing or unreadable value turns the feature off, because optBoolean falls back to false.
 */
package com.instabug.library.visualusersteps.manual.configuration

import com.instabug.library.featuresflags.configs.FeatureFlagsConfigListener
import org.json.JSONObject

internal class ManualStepsFeatureFlagsListener(
    private val configurationProvider: ManualStepsSettings
) : FeatureFlagsConfigListener {

    override fun applyFeatures(featuresResponse: JSONObject) {
        val isEnabled = featuresResponse.optBoolean(MANUAL_STEPS_FEATURE_KEY, false)
        configurationProvider.setEnabled(isEnabled)
    }

    private companion object {
        const val MANUAL_STEPS_FEATURE_KEY = "manual_screenshot"
    }
}
