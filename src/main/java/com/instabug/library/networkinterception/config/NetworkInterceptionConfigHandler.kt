/*
 * Applies the network_config section of a features response to the network-interception provider
 * by storing its three W3C values. When that section is absent, the provider is reset instead. In
 * both cases the state notifier is dispatched afterwards, so listeners read the values just
 * written.
 */
package com.instabug.library.networkinterception.config

import com.instabug.library.featuresflags.configs.FeaturesConfigHandler
import com.instabug.library.internal.crossplatform.FeaturesStateNotifier
import org.json.JSONObject

internal class NetworkInterceptionConfigHandler(
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider,
    private val featuresStateNotifier: FeaturesStateNotifier
) : FeaturesConfigHandler {

    companion object {
        private const val W3C_EXTERNAL_TRACE_ID_KEY = "w3c_external_trace_id_enabled"
        private const val W3C_GENERATED_HEADER_KEY = "w3c_generated_header"
        private const val W3C_CAUGHT_HEADER_KEY = "w3c_caught_header"
    }

    private fun applyW3CConfig(config: JSONObject) {
        // A missing key stores 0.0 here and false for the two flags below, so omitted fields
        // switch features off rather than keeping earlier values.
        val percentage =
            config.optDouble(W3C_EXTERNAL_TRACE_ID_KEY, 0.0)
        configurationProvider.setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(percentage)

        val generatedW3CAttachingEnabled = config.optBoolean(W3C_GENERATED_HEADER_KEY, false)
        configurationProvider.setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(
            generatedW3CAttachingEnabled
        )

        val capturedW3CAttachingEnabled = config.optBoolean(W3C_CAUGHT_HEADER_KEY, false)
        configurationProvider.setAttachingCapturedW3CExternalTraceIdFeatureAvailable(
            capturedW3CAttachingEnabled
        )
    }

    override fun onFeaturesResponse(featuresResponse: JSONObject) {
        // optJSONObject gives null when the key is missing or not an object. Since applyW3CConfig
        // returns Unit, reset runs only in that null case.
        featuresResponse.optJSONObject("network_config")?.let {
            applyW3CConfig(it)
        } ?: configurationProvider.reset()

        // Runs after either branch, so a reset also notifies.
        featuresStateNotifier.dispatchState()
    }
}
