/*
 * Persists the WebView trace settings through preference-backed delegated properties, each created
 * from the factory with a key and a default. The getters for the two limits pass the stored value
 * through the limit applier, while the other getters return the value as stored. getEnabled
 * combines the APM-wide switches with the stored feature flag and an in-memory override. reset
 * clears every persisted property but leaves the override as it is.
 */
package com.instabug.apm.webview.webview_trace.configuration

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.configuration.PropertyFactory
import com.instabug.library.util.LimitConstraintApplier

internal class WebViewTraceConfiguration(
    private val apmConfig: ApmConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PropertyFactory,
) : WebViewTraceConfigurations {

    /**
     * These defaults equal the parser's fallbacks (false, 200, 1000, 2000, false, 0.75).
     */
    private val featureEnabledProperty =
        preferencePropertyFactory.create(KEY_FEATURE_ENABLED, false)
    private val requestLimitProperty =
        preferencePropertyFactory.create(KEY_REQUEST_LIMIT, 200)
    private val storeLimitProperty =
        preferencePropertyFactory.create(KEY_STORE_LIMIT, 1000)
    private val maxCallbackThresholdProperty =
        preferencePropertyFactory.create(KEY_MAX_CALLBACK_THRESHOLD, 2000)
    private val partialEnabledProperty =
        preferencePropertyFactory.create(KEY_PARTIAL_FEATURE_ENABLED, false)
    private val partialPercentageProperty =
        preferencePropertyFactory.create(KEY_PARTIAL_VIEW_PERCENTAGE, 0.75f)


    /**
     * Held only in memory: it is neither persisted nor touched by reset. It starts true, so
     * tracing is blocked through it only after an explicit setEnabledOverride(false).
     */
    private var enabledOverride: Boolean = true

    /**
     * The JvmName annotations rename the generated accessors so their JVM signatures do not clash
     * with the overridden interface methods of the same names, such as setFeatureEnabled and
     * getMaxCallbackThresholdMs.
     */
    @set:JvmName("writeFeatureEnabled") private var featureEnabled by featureEnabledProperty
    private var _requestLimit by requestLimitProperty
    private var _storeLimit   by storeLimitProperty
    @get:JvmName("readMaxCallbackThresholdMs") @set:JvmName("writeMaxCallbackThresholdMs") private var maxCallbackThresholdMs  by maxCallbackThresholdProperty
    @set:JvmName("writePartialViewEnabled") private var partialViewEnabled by partialEnabledProperty
    @get:JvmName("readPartialViewPercentage") @set:JvmName("writePartialViewPercentage") private var partialViewPercentage  by partialPercentageProperty

    override fun getRequestLimit(): Int {
        // Constraints are applied on each read, not on write, so the stored value stays exactly
        // what was last written.
        return limitApplier.applyConstraints(readRequestLimit())
    }

    override fun setRequestLimit(value: Int) {
        writeRequestLimit(value)
    }

    override fun getStoreLimit(): Int {
        return limitApplier.applyConstraints(readStoreLimit())
    }

    override fun setStoreLimit(value: Int) {
        writeStoreLimit(value)
    }

    override fun getPartialViewPercentage(): Float {
        // Returned without any range check.
        return partialViewPercentage
    }

    override fun setPartialViewPercentage(value: Float) {
        partialViewPercentage = value
    }

    override fun getMaxCallbackThresholdMs(): Int {
        return maxCallbackThresholdMs
    }

    override fun setMaxCallbackThresholdMs(value: Int) {
        maxCallbackThresholdMs = value
    }

    private fun readRequestLimit() = _requestLimit

    private fun writeRequestLimit(value: Int) {
        _requestLimit = value
    }

    private fun readStoreLimit() = _storeLimit

    private fun writeStoreLimit(value: Int) {
        _storeLimit = value
    }

    override fun setFeatureEnabled(enabled: Boolean) {
        featureEnabled = enabled
    }

    override fun isFeatureEnabled(): Boolean = featureEnabled

    override fun setEnabledOverride(enabled: Boolean) {
        enabledOverride = enabled
    }

    fun isEnabledOverride() = enabledOverride

    override fun setPartialViewEnabled(enabled: Boolean) {
        partialViewEnabled = enabled
    }

    override fun isPartialViewEnabled(): Boolean = partialViewEnabled

    override fun getEnabled(): Boolean {
        // All four conditions must hold: for example, a stored feature flag of true with the
        // override set to false gives false.
        return apmConfig.isApmEnabled && apmConfig.isWebViewTraceSupported && isFeatureEnabled() && isEnabledOverride()
    }

    override fun reset() {
        // Clears all six persisted properties; enabledOverride is not among them.
        featureEnabledProperty.clear()
        requestLimitProperty.clear()
        storeLimitProperty.clear()
        maxCallbackThresholdProperty.clear()
        partialEnabledProperty.clear()
        partialPercentageProperty.clear()
    }

    private companion object {
        /**
         * Each property is stored under its own key, so these six keys must stay distinct.
         */
        private const val KEY_FEATURE_ENABLED      = "key_web_view_trace_feature_enabled"
        private const val KEY_REQUEST_LIMIT        = "key_web_view_trace_request_limit"
        private const val KEY_STORE_LIMIT          = "key_web_view_trace_store_limit"
        private const val KEY_MAX_CALLBACK_THRESHOLD = "key_web_view_trace_max_callback_threshold"
        private const val KEY_PARTIAL_FEATURE_ENABLED = "key_web_view_trace_partial_feature_enabled"
        private const val KEY_PARTIAL_VIEW_PERCENTAGE = "key_web_view_trace_partial_view_percentage"
    }
}
