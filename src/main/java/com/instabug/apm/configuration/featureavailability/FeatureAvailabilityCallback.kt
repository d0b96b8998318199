package com.instabug.apm.configuration.featureavailability

/**
 * Receives the result of an asynchronous cross-platform feature check.
 */
fun interface FeatureAvailabilityCallback {
    /**
     * Declared operator, so a callback can be called as callback(true).
     */
    operator fun invoke(isAvailable: Boolean)
}
