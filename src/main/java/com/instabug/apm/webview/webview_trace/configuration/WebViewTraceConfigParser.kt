/*
 * Reads the "ui.webviews" section of a remote configuration object into the WebView trace settings
 * store. A missing section resets the store. A disabled feature stores false and then resets. An
 * enabled one writes the request, store, callback-threshold and partial-view values, and each
 * falls back to a default when its key is absent.
 */
package com.instabug.apm.webview.webview_trace.configuration

import com.instabug.apm.configuration.ConfigurationParser
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class WebViewTraceConfigParser(private val configurationProvider: WebViewTraceConfigurations) :
    ConfigurationParser {

    override fun parse(config: JSONObject?) {
        // A null at any step of the config, "ui" or "webviews" chain falls through to
        // handleNullConfig.
        config?.optJSONObject("ui")?.optJSONObject("webviews")?.also(::applyUiConfig)
            ?: handleNullConfig()
    }

    override fun reset() {
        configurationProvider.reset()
    }

    /**
     * runCatching keeps failures from reaching parse's caller; they are reported and logged
     * instead, and any values written before the failure stay stored.
     */
    private fun applyUiConfig(uiConfig: JSONObject) = runCatching {
        val enabled = uiConfig.optBoolean("enabled", false)
        configurationProvider.setFeatureEnabled(enabled)
        if (enabled) {
            applyLimits(uiConfig)
        } else {
            // With WebViewTraceConfiguration this reset also clears the enabled flag just written,
            // so it goes back to its stored default.
            configurationProvider.reset()
        }
    }.onFailure { throwable ->
        val message = constructErrorMessage(null, throwable)
        InstabugCore.reportError(throwable, message)
        InstabugSDKLogger.e("IBG-Core", message, throwable)
    }

    private fun applyLimits(uiConfig: JSONObject) {
        configurationProvider.setRequestLimit(uiConfig.optInt("limit_per_request", 200))
        configurationProvider.setStoreLimit(uiConfig.optInt("store_limit", 1000))
        configurationProvider.setMaxCallbackThresholdMs(uiConfig.optInt("max_callback_threshold_ms", 2000))
        configurationProvider.setPartialViewEnabled(uiConfig.optBoolean("partial_enabled", false))
        // partial_percentage is read as a double and narrowed to Float, so the default 0.75
        // becomes 0.75f.
        configurationProvider.setPartialViewPercentage(uiConfig.optDouble("partial_percentage", 0.75).toFloat())
    }

    private fun handleNullConfig() {
        APMLogger.logSDKProtected("Can't parse WebViews configurations, object is null.")
        configurationProvider.reset()
    }
}
