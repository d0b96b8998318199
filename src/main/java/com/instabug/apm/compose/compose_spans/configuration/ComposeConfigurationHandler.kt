/*
 * Reads the compose-spans section of a runtime JSON config and writes its values into the shared
 * ComposeConfigurationProvider. When the section is enabled, the feature flag and limits are
 * stored; when it is disabled, or the "composables" key is missing, the provider is reset. A null
 * config leaves stored values untouched. Any exception is caught, reported and logged, so config
 * parsing never throws to the caller.
 */
package com.instabug.apm.compose.compose_spans.configuration

import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class ComposeConfigurationHandler(
    private val composeConfigurationProvider: ComposeConfigurationProvider,
) : ConfigurationHandler {

    override fun applyConfiguration(runtimeConfig: JSONObject?) {
        runCatching {
            // Returns from applyConfiguration itself, so a null config keeps previous settings,
            // unlike a config without the key, which resets them.
            runtimeConfig ?: return
            if (runtimeConfig.has(KEY_COMPOSE)) {
                applyComposables(runtimeConfig)
            } else {
                onNullConfiguration()
            }
        }.onFailure {
            val message =
                constructErrorMessage(
                    msg = null,
                    cause = it
                )
            InstabugCore.reportError(it, message)
            InstabugSDKLogger.e("IBG-Core", message, it)
        }
    }

    private fun onNullConfiguration() {
        APMLogger.logSDKProtected("Can't parse compose spans configurations, object is null.")
        reset()
    }

    private fun applyLimits(composeObj: JSONObject) {
        with(composeConfigurationProvider) {
            // Missing keys fall back to defaults: the layout flag to true, the request limit to
            // 200 and the store limit to 1000.
            composeCustomLayoutBEEnabled =
                composeObj.optBoolean(KEY_COMPOSE_CUSTOM_LAYOUT_BE_ENABLED, true)
            requestLimit = composeObj.optInt(LIMIT_PER_REQUEST, DEFAULT_LIMIT_PER_REQUEST)
            storeLimit = composeObj.optInt(STORE_LIMIT, DEFAULT_STORE_LIMIT)
        }
    }

    private fun applyComposables(obj: JSONObject) {
        // If "composables" is present but is not a JSON object, optJSONObject gives null and
        // nothing is changed, not even featureEnabled.
        obj.optJSONObject(KEY_COMPOSE)?.let { composeObj ->
            composeObj.optBoolean(KEY_ENABLED, false).let { isEnabled ->
                composeConfigurationProvider.featureEnabled = isEnabled
                // featureEnabled is written before this branch, so on the disabled path the
                // provider's reset runs after it.
                if (isEnabled) {
                    applyLimits(composeObj)
                } else {
                    reset()
                }
            }
        }
    }

    override fun reset() {
        composeConfigurationProvider.reset()
    }

    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_COMPOSE = "composables"
        const val LIMIT_PER_REQUEST = "limit_per_request"
        const val STORE_LIMIT = "store_limit"
        const val KEY_COMPOSE_CUSTOM_LAYOUT_BE_ENABLED = "custom_ibg_compose_layout_enabled"
        const val DEFAULT_LIMIT_PER_REQUEST = 200
        const val DEFAULT_STORE_LIMIT = 1000
    }
}
