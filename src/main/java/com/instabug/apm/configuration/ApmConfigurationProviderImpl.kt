/*
 * Stores the APM settings as prefixed SharedPreferences keys. Each getter reads one key with its
 * default from the companion maps, and the combined flags AND simpler ones together. parse writes
 * every known key in one edit, taking the default for any key the JSON lacks. reset removes them
 * all, so the getters fall back to those defaults.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Keeps the APM settings in the APM preferences. Each setting is read from the key of the same
 * name in the APM part of the features response; without that part every setting goes back to
 * its default.
 */
internal class ApmConfigurationProviderImpl(
    private val preferences: SharedPreferences
) : ApmConfigurationProvider, ConfigurationParser {

    /**
     * getValue throws for a key missing from BOOLEANS, so each boolean setting needs an entry
     * there with its default.
     */
    private fun flag(key: String) = preferences.getBoolean(PREFIX + key, BOOLEANS.getValue(key))

    private fun number(key: String) = preferences.getInt(PREFIX + key, INTS.getValue(key))

    override fun isFeatureAvailable() = flag(ENABLED)
    override fun isApmEnabled() = isFeatureAvailable() && flag(APM_ENABLED)
    /**
     * Example: enabled true, apm_enabled true and screen_loading_available never sent gives false,
     * because screen loading defaults to unavailable until the backend sends true.
     */
    override fun isApmFeatureEnabled() = isApmEnabled() && isScreenLoadingAvailable() && isScreenLoadingEnabled()
    override fun isAutoUiTraceEnabled() = flag(AUTO_UI_TRACE_ENABLED)
    override fun isCustomUiTraceEnabled() = flag(CUSTOM_UI_TRACE_ENABLED)
    override fun isTracingEnabled() = isApmEnabled() && isAutoUiTraceEnabled()
    override fun isScreenLoadingAvailable() = flag(SCREEN_LOADING_AVAILABLE)
    override fun isScreenLoadingEnabled() = flag(SCREEN_LOADING_ENABLED)
    override fun isWebViewTraceSupported() = flag(WEBVIEW_TRACE_SUPPORTED)
    override fun shouldSkipRepositoryFlush() = flag(SKIP_REPOSITORY_FLUSH)
    override fun uiTraceLimitPerSession() = number(UI_TRACE_LIMIT_PER_SESSION)
    override fun uiTraceStoreLimit() = number(UI_TRACE_STORE_LIMIT)

    override fun parse(jsonObject: JSONObject?) {
        // A null APM part clears the stored keys instead of writing anything. reset returns Unit,
        // so return reset() just ends the call here.
        jsonObject ?: return reset()
        preferences.edit().apply {
            // Every known key is written, even one absent from the JSON. A response lacking
            // ui_trace_limit_per_session stores 200, replacing any earlier backend value; JSON
            // keys not in the maps are ignored.
            BOOLEANS.forEach { (key, default) -> putBoolean(PREFIX + key, jsonObject.optBoolean(key, default)) }
            INTS.forEach { (key, default) -> putInt(PREFIX + key, jsonObject.optInt(key, default)) }
        }.apply()
    }

    override fun reset() {
        preferences.edit().apply {
            (BOOLEANS.keys + INTS.keys).forEach { remove(PREFIX + it) }
        }.apply()
    }

    companion object {
        private const val PREFIX = "key_apm_"
        const val ENABLED = "enabled"
        const val APM_ENABLED = "apm_enabled"
        const val AUTO_UI_TRACE_ENABLED = "auto_ui_trace_enabled"
        const val CUSTOM_UI_TRACE_ENABLED = "custom_ui_trace_enabled"
        const val SCREEN_LOADING_AVAILABLE = "screen_loading_available"
        const val SCREEN_LOADING_ENABLED = "screen_loading_enabled"
        const val WEBVIEW_TRACE_SUPPORTED = "webview_trace_supported"
        const val SKIP_REPOSITORY_FLUSH = "skip_repository_flush"
        const val UI_TRACE_LIMIT_PER_SESSION = "ui_trace_limit_per_session"
        const val UI_TRACE_STORE_LIMIT = "ui_trace_store_limit"

        // Backend availability flags default to off, the SDK's own switches to on.
        private val BOOLEANS = mapOf(
            ENABLED to false, APM_ENABLED to true, AUTO_UI_TRACE_ENABLED to true,
            CUSTOM_UI_TRACE_ENABLED to true, SCREEN_LOADING_AVAILABLE to false,
            SCREEN_LOADING_ENABLED to true, WEBVIEW_TRACE_SUPPORTED to true, SKIP_REPOSITORY_FLUSH to false
        )
        /**
         * These defaults apply both when a key was never stored and when the JSON lacks it.
         */
        private val INTS = mapOf(UI_TRACE_LIMIT_PER_SESSION to 200, UI_TRACE_STORE_LIMIT to 1000)
    }
}
