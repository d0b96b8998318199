/*
 * The handlers are called in a fixed order: resolver and interception first, then the flag
 * configs, whose new limit the trim then uses, then APM and bugs. The core event goes last, so its
 * subscribers see every handler already applied.
 */
package com.instabug.library.featuresflags.configs

import com.instabug.apm.di.ApmServiceLocator
import com.instabug.bug.di.BugServiceLocator
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus
import com.instabug.library.internal.resolver.FeatureResolver
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.networkinterception.NetworkInterceptionServiceLocator
import org.json.JSONObject

/** The one entry of the backend's features response: it hands the JSON to every handler of it. */
object FeaturesResponseDispatcher {

    @JvmStatic
    fun dispatch(response: JSONObject) {
        FeatureResolver.getInstance().onFeaturesResponse(response)
        NetworkInterceptionServiceLocator.configurationHandler().onFeaturesResponse(response)
        CoreServiceLocator.featureFlagsConfigListeners.forEach { it.applyFeatures(response) }
        // The store limit may have changed.
        CoreServiceLocator.featureFlagsService.trimFeatureFlags()
        ApmServiceLocator.onFeaturesResponse(response)
        BugServiceLocator.onFeaturesResponse(response)
        // The JSON is passed as a string, and post reaches every subscriber before dispatch
        // returns.
        SdkCoreEventBus.post(IBGSdkCoreEvent.FeaturesFetched(response.toString()))
    }
}
