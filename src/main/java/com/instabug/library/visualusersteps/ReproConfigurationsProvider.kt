package com.instabug.library.visualusersteps

/**
 * The repro steps and screenshots switches of a product, and the auth id that names it.
 */
interface ReproConfigurationsProvider {
    val isReproStepsEnabledSDK: Boolean
    val isReproScreenShotsEnabledSDK: Boolean
    val isReproScreenshotsAvailable: Boolean
    val isReproScreenshotsEnabled: Boolean
    val reproProxyAuthId: Int
}
