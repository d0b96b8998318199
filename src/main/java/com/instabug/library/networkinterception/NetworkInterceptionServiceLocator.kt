/*
 * Supplies the network-interception configuration: one preferences-backed provider built lazily on
 * first use, and handlers that write features-response values into that shared provider and notify
 * FeaturesStateRegistry.
 */
package com.instabug.library.networkinterception

import com.instabug.library.internal.crossplatform.FeaturesStateRegistry
import com.instabug.library.featuresflags.configs.FeaturesConfigHandler
import com.instabug.library.internal.sharedpreferences.corePrefFactory
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.config.NetworkInterceptionConfigHandler
import com.instabug.library.networkinterception.config.PrefsNetworkInterceptionConfigProvider

internal object NetworkInterceptionServiceLocator {

    @JvmStatic
    val configurationProvider: IBGNetworkInterceptionConfigurationProvider by lazy {
        PrefsNetworkInterceptionConfigProvider(corePrefFactory())
    }

    /**
     * Each call builds a new handler, but every handler writes to the same lazily created
     * provider, so stored settings outlive any single handler.
     */
    @JvmStatic
    fun configurationHandler(): FeaturesConfigHandler =
        NetworkInterceptionConfigHandler(configurationProvider, FeaturesStateRegistry)
}
