/*
 * Reads the "traces" section of a JSON configuration into an AppFlowConfigurations provider. parse
 * returns without acting on null input. It resets the provider when the traces key is absent and
 * otherwise hands the section to applyTracesConfiguration. If enabled is false, the provider is
 * reset. If it is true, limits and the attributes flag are written, with defaults for missing
 * keys. Any exception thrown while parsing is reported through InstabugCore and logged instead of
 * propagating.
 */
package com.instabug.apm.appflow.configuration

import com.instabug.apm.configuration.ConfigurationParser
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage

import org.json.JSONObject

internal class AppFlowConfigurationParser(
    private val configurationProvider: AppFlowConfigurations
) : ConfigurationParser {

    private fun handleNullConfiguration() {
        APMLogger.logSDKProtected("Can't parse app flow configurations, object is null.")
        reset()
    }

    override fun parse(jsonObject: JSONObject?) {
        // A null object leaves stored values untouched; only a non-null object without the traces
        // key triggers a reset.
        jsonObject ?: return
        runCatching {
            if (jsonObject.has(TRACES_KEY)) {
                applyTracesConfiguration(jsonObject)
            } else {
                handleNullConfiguration()
            }
        }.exceptionOrNull()?.let { throwable ->
            val errorMessage = constructErrorMessage(null, throwable)
            InstabugCore.reportError(throwable, errorMessage)
            InstabugSDKLogger.e("IBG-Core", errorMessage, throwable)
        }
    }

    private fun applyTracesConfiguration(jsonObject: JSONObject) {
        // If traces is present but not a JSON object, optJSONObject yields null, and nothing is
        // written or reset.
        jsonObject.optJSONObject(TRACES_KEY)?.let { tracesJsonObject ->
            val traceFeatureEnabled = tracesJsonObject.optBoolean(ENABLED, false)
            // The flag is written before branching, so on the disabled path reset() runs after it
            // and clears this write too.
            configurationProvider.featureEnabled = traceFeatureEnabled

            if (traceFeatureEnabled) {
                applyLimitsAndAttributes(tracesJsonObject)
            } else {
                reset()
            }
        }
    }

    /**
     * Missing keys fall back to the store's own defaults: an object holding only enabled=true
     * gives attributes enabled, request limit 200, store limit 1000, attributes store limit 5 and
     * a 60000 ms idling threshold.
     */
    private fun applyLimitsAndAttributes(tracesJsonObject: JSONObject) {
        configurationProvider.attributesEnabled =
            tracesJsonObject.optBoolean(ATTRIBUTES_ENABLED, true)
        // Written raw; the store applies limit constraints only when the value is read back.
        configurationProvider.requestLimit = tracesJsonObject.optInt(LIMIT_PER_REQUEST, 200)
        configurationProvider.storeLimit = tracesJsonObject.optInt(STORE_LIMIT, 1000)
        configurationProvider.attributesStoreLimit =
            tracesJsonObject.optInt(STORE_ATTRIBUTES_LIMIT, 5)
        configurationProvider.idlingTimeThresholdMs =
            tracesJsonObject.optInt(IDLING_TIME_THRESHOLD_MS, 60000)
    }

    override fun reset() {
        configurationProvider.reset()
    }

    companion object {
        private const val ENABLED = "enabled"
        private const val TRACES_KEY = "traces"
        private const val ATTRIBUTES_ENABLED = "attributes_enabled"
        private const val LIMIT_PER_REQUEST = "limit_per_request"
        private const val STORE_LIMIT = "store_limit"
        private const val STORE_ATTRIBUTES_LIMIT = "store_attributes_limit"

        private const val IDLING_TIME_THRESHOLD_MS = "idling_time_threshold_ms"
    }
}
