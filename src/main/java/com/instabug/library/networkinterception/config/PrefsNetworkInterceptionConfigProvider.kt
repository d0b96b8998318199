/*
 * Keeps the network-interception W3C settings in preferences through property delegates: a
 * percentage feature gating external trace IDs, and two flags for attaching generated and captured
 * IDs. The setters write through the delegates, and reset clears all three stored entries. Each
 * attaching check needs both its own flag and the percentage feature to be enabled, so the
 * percentage acts as a shared gate.
 */
package com.instabug.library.networkinterception.config

import com.instabug.library.internal.sharedpreferences.PreferencesProperty
import com.instabug.library.internal.sharedpreferences.PreferencesPropertyFactory
import com.instabug.library.percentagefeatures.PercentageFeature
import com.instabug.library.percentagefeatures.isEnabled
import com.instabug.library.percentagefeatures.setPercentage

internal class PrefsNetworkInterceptionConfigProvider(
    preferencesPropertyFactory: PreferencesPropertyFactory
) : IBGNetworkInterceptionConfigurationProvider {

    /**
     * PercentageFeature() is the value reads return when nothing has been stored under this key.
     */
    private val w3cExternalTraceIdAvailableProperty: PreferencesProperty<PercentageFeature?> =
        preferencesPropertyFactory.create("W3C_EXTERNAL_TRACE_ID_AVAILABLE", PercentageFeature())
    private var w3CNetworkExternalTraceIdPercentageFeature by w3cExternalTraceIdAvailableProperty

    private val generatedW3CAttachingAvailableProperty =
        preferencesPropertyFactory.create("GENERATED_W3C_ATTACHING_AVAILABLE", false)
    private var generatedW3CAttachingAvailable by generatedW3CAttachingAvailableProperty

    private val capturedW3CAttachingAvailableProperty =
        preferencesPropertyFactory.create("CAPTURED_W3C_ATTACHING_AVAILABLE", false)
    private var capturedW3CAttachingAvailable by capturedW3CAttachingAvailableProperty

    /**
     * Both flags must hold. For example, a captured flag of true with the percentage feature
     * disabled gives false.
     */
    override fun isAttachingCapturedW3CExternalTraceIdEnabled(): Boolean =
        isAttachingCapturedW3CExternalTraceIdFeatureAvailable() && isW3CNetworkExternalTraceIdEnabled()

    override fun isAttachingCapturedW3CExternalTraceIdFeatureAvailable(): Boolean =
        capturedW3CAttachingAvailable

    override fun isAttachingGeneratedW3CExternalTraceIdEnabled(): Boolean =
        isAttachingGeneratedW3CExternalTraceIdFeatureAvailable() && isW3CNetworkExternalTraceIdEnabled()

    override fun isAttachingGeneratedW3CExternalTraceIdFeatureAvailable(): Boolean =
        generatedW3CAttachingAvailable

    /**
     * A null stored feature counts as disabled. isEnabled is the extension imported from
     * percentagefeatures.
     */
    override fun isW3CNetworkExternalTraceIdEnabled(): Boolean =
        w3CNetworkExternalTraceIdPercentageFeature?.isEnabled() ?: false

    /**
     * Only the stored entries are touched. No notification happens here; the handler dispatches
     * state after calling this.
     */
    override fun reset() {
        w3cExternalTraceIdAvailableProperty.clear()
        generatedW3CAttachingAvailableProperty.clear()
        capturedW3CAttachingAvailableProperty.clear()
    }

    override fun setAttachingCapturedW3CExternalTraceIdFeatureAvailable(value: Boolean) {
        capturedW3CAttachingAvailable = value
    }

    override fun setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(value: Boolean) {
        generatedW3CAttachingAvailable = value
    }

    override fun setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(percentage: Double) {
        // A copy is updated and written back, so the default given at creation is never changed
        w3CNetworkExternalTraceIdPercentageFeature = w3CNetworkExternalTraceIdPercentageFeature?.serialize()
            ?.let { PercentageFeature().apply { deserialize(it); setPercentage(percentage) } }
    }
}
