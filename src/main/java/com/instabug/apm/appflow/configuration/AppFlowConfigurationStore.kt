/*
 * Persists app-flow configuration in properties built by a PropertyFactory, each with its own key
 * and default value, and exposes them as delegated Kotlin vars. Request and store limits are kept
 * raw in private backing properties and go through a LimitConstraintApplier on every read. enabled
 * combines APM-wide enablement with the feature flag. reset clears all six stored properties.
 */
package com.instabug.apm.appflow.configuration

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.configuration.PropertyFactory
import com.instabug.library.util.LimitConstraintApplier

internal class AppFlowConfigurationStore(
    private val apmConfigurationProvider: ApmConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PropertyFactory
) : AppFlowConfigurations {

    private val featureEnabledProperty =
        preferencePropertyFactory.create(KEY_APP_FLOWS_FEATURE_ENABLED, false)

    private val attributesEnabledProperty =
        preferencePropertyFactory.create(KEY_APP_FLOW_ATTRIBUTES_ENABLED, true)

    private val requestLimitProperty =
        preferencePropertyFactory.create(KEY_APP_FLOWS_REQUEST_LIMIT, 200)

    private val storeLimitProperty =
        preferencePropertyFactory.create(KEY_APP_FLOWS_STORE_LIMIT, 1000)

    private val attributesStoreLimitProperty =
        preferencePropertyFactory.create(KEY_APP_FLOW_ATTRIBUTES_STORE_LIMIT, 5)

    private val idlingTimeThresholdProperty =
        preferencePropertyFactory.create(KEY_APP_FLOW_IDLING_TIME_THRESHOLD, 60000)

    /**
     * Delegation routes every get and set through the property object, so assignments here are
     * persisted rather than held in a field.
     */
    override var featureEnabled: Boolean by featureEnabledProperty
    override var attributesEnabled: Boolean by attributesEnabledProperty

    // Stored limits as received; reads go through the limit constraints
    private var _requestLimit: Int by requestLimitProperty
    private var _storeLimit: Int by storeLimitProperty
    override var attributesStoreLimit: Int by attributesStoreLimitProperty
    override var idlingTimeThresholdMs: Int by idlingTimeThresholdProperty

    /**
     * Constraints apply on each read and not on write, so an out-of-range value stays stored as
     * received and is adjusted only when it is returned.
     */
    override var requestLimit: Int
        get() = limitApplier.applyConstraints(_requestLimit)
        set(value) {
            _requestLimit = value
        }

    override var storeLimit: Int
        get() = limitApplier.applyConstraints(_storeLimit)
        set(value) {
            _storeLimit = value
        }

    /**
     * Returns APM enablement with app-flows feature enablement
     */
    override val enabled: Boolean
        get() = apmConfigurationProvider.isApmEnabled &&
            featureEnabled

    /**
     * Clears every property created above; the parser calls this when traces is missing or
     * disabled.
     */
    override fun reset() {
        featureEnabledProperty.clear()
        attributesEnabledProperty.clear()
        requestLimitProperty.clear()
        storeLimitProperty.clear()
        attributesStoreLimitProperty.clear()
        idlingTimeThresholdProperty.clear()
    }

    companion object {
        /**
         * These strings are the storage keys, so changing one stops previously saved values from
         * being read under it.
         */
        private const val KEY_APP_FLOWS_FEATURE_ENABLED = "key_app_flows_feature_enabled"
        private const val KEY_APP_FLOW_ATTRIBUTES_ENABLED = "key_app_flow_attributes_enabled"
        private const val KEY_APP_FLOWS_REQUEST_LIMIT = "key_app_flows_request_limit"
        private const val KEY_APP_FLOWS_STORE_LIMIT = "key_app_flows_store_limit"
        private const val KEY_APP_FLOW_ATTRIBUTES_STORE_LIMIT =
            "key_app_flow_attributes_store_limit"
        private const val KEY_APP_FLOW_IDLING_TIME_THRESHOLD =
            "key_app_flows_idling_time_threshold_ms"
    }
}
