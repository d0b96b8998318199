/*
 * Stores compose-span settings in preference-backed properties and combines them into the
 * effective enabled flag and the limits that callers read. Raw limits are stored as written, and
 * limitApplier constrains them on every read. The layout flag comes from a separate read-once
 * property factory, while the other three stored values use the regular one. reset clears the four
 * stored properties but leaves the in-memory override alone.
 */
package com.instabug.apm.compose.compose_spans.configuration

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.configuration.PropertyFactory
import com.instabug.library.util.LimitConstraintApplier

internal class ComposeConfigurationImpl(
    private val apmConfig: ApmConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PropertyFactory,
    readOncePreferencePropertyFactory: PropertyFactory,
) : ComposeConfigurationProvider {

    private val featureEnabledProperty = preferencePropertyFactory.create(
        KEY_COMPOSE_COMPONENT_ENABLED, DEFAULT_COMPOSE_COMPONENT_ENABLED
    )
    private val composeLayoutBEEnabledProperty = readOncePreferencePropertyFactory.create(
        KEY_COMPOSE_LAYOUT_BE_ENABLED, DEFAULT_COMPOSE_LAYOUT_BE_ENABLED
    )
    private val requestLimitProperty = preferencePropertyFactory.create(
        KEY_COMPOSE_TRACE_REQUEST_LIMIT, DEFAULT_COMPOSE_TRACE_REQUEST_LIMIT
    )
    private val storeLimitProperty = preferencePropertyFactory.create(
        KEY_COMPOSE_TRACE_STORE_LIMIT, DEFAULT_COMPOSE_TRACE_STORE_LIMIT
    )

    /**
     * Held only in memory, defaults to true and is not cleared by reset.
     */
    private var enabledOverride: Boolean = true

    /**
     * All four must hold; because the stored feature flag defaults to false, enabled stays false
     * until a config sets it true.
     */
    override val enabled: Boolean
        get() = apmConfig.isApmEnabled &&
            featureEnabled &&
            isEnabledOverride &&
            composeCustomLayoutBEEnabled

    /**
     * The stored value is unconstrained, so a written limit can differ from what this getter
     * returns after applyConstraints.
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

    override var featureEnabled: Boolean by featureEnabledProperty

    override var isEnabledOverride: Boolean
        get() = enabledOverride
        set(value) {
            enabledOverride = value
        }

    override var composeCustomLayoutBEEnabled: Boolean by composeLayoutBEEnabledProperty

    /**
     * Clearing drops each stored value, so later reads return the defaults passed to the
     * factories.
     */
    override fun reset() {
        featureEnabledProperty.clear()
        composeLayoutBEEnabledProperty.clear()
        requestLimitProperty.clear()
        storeLimitProperty.clear()
    }

    /**
     * These delegates hold the raw limits that the public requestLimit and storeLimit accessors
     * wrap.
     */
    private var _requestLimit: Int by requestLimitProperty
    private var _storeLimit: Int by storeLimitProperty

    private companion object {
        private const val DEFAULT_COMPOSE_COMPONENT_ENABLED = false
        private const val KEY_COMPOSE_COMPONENT_ENABLED = "key_compose_trace_feature_enabled"
        private const val KEY_COMPOSE_LAYOUT_BE_ENABLED = "key_compose_layout_be_enabled"
        private const val DEFAULT_COMPOSE_LAYOUT_BE_ENABLED = true
        private const val KEY_COMPOSE_TRACE_REQUEST_LIMIT = "key_compose_trace_request_limit"
        private const val DEFAULT_COMPOSE_TRACE_REQUEST_LIMIT: Int = 200
        private const val KEY_COMPOSE_TRACE_STORE_LIMIT = "key_compose_trace_store_limit"
        private const val DEFAULT_COMPOSE_TRACE_STORE_LIMIT: Int = 1000
    }
}
