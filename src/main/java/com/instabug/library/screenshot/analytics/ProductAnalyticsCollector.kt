/*
 * Wraps another analytics holder and adds counts of configuration errors. On each
 * OnConfigurationChanged event it checks the feature and repro settings and counts an error code
 * whenever a setting changes from enabled to disabled. A ResetEvent clears the counts and marks
 * every setting as enabled again. getAnalytics merges these counts into the holder's screenshot
 * analytics.
 */
package com.instabug.library.screenshot.analytics

import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import java.util.concurrent.atomic.AtomicInteger

/**
 * Product errors is the errors that are not specific to the screenshot capture
 * They are the errors that are related to configuration matters
 */
class ProductAnalyticsCollector(
        private val analyticsHolder: ScreenshotsAnalyticsHolder,
        private val reproConfigurations: ReproConfigurationsProvider,
) :
        ScreenshotsAnalyticsHolder, Subscriber<AnalyticsEvent> {

    /**
     * Each of these flags holds a setting's value from the previous handleConfigurations call;
     * they start as true, so a setting that is already disabled at the first check is counted.
     */
    private var previousReproStepsEnabled = true
    private var previousReproScreenshotsEnabled = true
    private var previousReproScreenshotsAvailable = true
    private var previousIsFeatureAvailable = true
    val productErrors = mutableMapOf<String, AtomicInteger>()

    override fun onNewEvent(event: AnalyticsEvent) {
        when (event) {
            is AnalyticsEvent.ScreenshotEvent.OnConfigurationChanged -> handleConfigurations()
            is AnalyticsEvent.ResetEvent -> {
                productErrors.clear()
                previousIsFeatureAvailable = true
                previousReproStepsEnabled = true
                previousReproScreenshotsEnabled = true
                previousReproScreenshotsAvailable = true
            }
            else -> {}
        }
    }

    /**
     * Adjust the error code based on the auth id for RSA on BE
     */
    private fun adjustRSADisabledBEErrorCodes(reproAuthId: Int) = if (reproAuthId == 1) "5851" else "5852"

    /**
     * Adjust the error code based on the auth id for RS on SDK
     */
    private fun adjustScreenShotDisabledSDKErrorCodes(reproAuthId: Int) = if (reproAuthId == 1) "5861" else "5862"

    /**
     * Adjust the error code based on the auth id for RSteps on SDK
     */
    private fun adjustReproStepsDisabledSDKErrorCodes(reproAuthId: Int) = if (reproAuthId == 1) "5881" else "5882"

    /**
     *  prevState: isFeatureEnabled when we called last handleConfigurations
     */
    private fun updateFeatureState(
            isFeatureEnabled: Boolean,
            prevState: Boolean,
            errorCode: String,
    ): Boolean {
        // Counts only the enabled-to-disabled change: if auth id 1 turns SDK repro steps off,
        // "5881" becomes 1; staying off adds nothing; turning on and then off again makes it 2.
        if (isFeatureEnabled.not() && prevState) {
            productErrors.getOrPut(errorCode) { AtomicInteger() }
                    .incrementAndGet()
        }
        return isFeatureEnabled
    }

    fun handleConfigurations() {
        previousIsFeatureAvailable =
                updateFeatureState(
                        InstabugCore.isFeatureAvailable("REPRO_STEPS"), previousIsFeatureAvailable,
                        "587"
                )

        previousReproStepsEnabled =
                updateFeatureState(
                        reproConfigurations.isReproStepsEnabledSDK, previousReproStepsEnabled,
                        adjustReproStepsDisabledSDKErrorCodes(reproConfigurations.reproProxyAuthId)
                )

        // The screenshot setting is counted only while repro steps are enabled, but its previous
        // value is still updated below, so a change made while steps are off is never counted.
        if (previousReproStepsEnabled) {
            updateFeatureState(
                    reproConfigurations.isReproScreenShotsEnabledSDK, previousReproScreenshotsEnabled,
                    adjustScreenShotDisabledSDKErrorCodes(reproConfigurations.reproProxyAuthId)
            )
        }
        previousReproScreenshotsEnabled = reproConfigurations.isReproScreenShotsEnabledSDK

        previousReproScreenshotsAvailable =
                updateFeatureState(
                        reproConfigurations.isReproScreenshotsAvailable, previousReproScreenshotsAvailable,
                        adjustRSADisabledBEErrorCodes(reproConfigurations.reproProxyAuthId)
                )
    }

    /**
     * Uses the holder's capture counts only when repro screenshots are enabled, otherwise all
     * zero; then putAll adds the product error counts, replacing any capture count stored under
     * the same code.
     */
    override fun getAnalytics(): ScreenshotAnalytics = (if (reproConfigurations.isReproScreenshotsEnabled)
        analyticsHolder.getAnalytics()
    else ScreenshotAnalytics())
            .apply {
                adjustErrorCodes(productErrors)
            }
}
