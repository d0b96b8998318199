package com.instabug.library.internal.crossplatform

/**
 * SDK API facade for cross-platform SDKs.
 * The naming format is to prefix API names with `_` (underscore).
 */
object InternalCore {

    /**
     * Evaluates asynchronously whether the given feature is enabled.
     * The result is delivered to the provided callback on a background thread.
     */
    fun _isFeatureEnabled(featureState: Int,
                          callback: FeatureStateCallback) {
        // Returns at once; the callback later runs on an IO pool thread.
        FeaturesStateRegistry.requestFeatureState(featureState, callback)
    }

    /**
     * Evaluates if given feature is enabled
     */
    fun _isFeatureEnabled(featureState: Int): Boolean {
        // Reads the current configuration on the caller's thread.
        return FeaturesStateRegistry.isFeatureEnabled(featureState)
    }

    /**
     * Registers a listener to get notified about the features state
     *
     * @param listener Callback who will receive the latest state of the features
     */
    fun _setFeaturesStateListener(listener: FeaturesStateListener?) {
        // Passing null removes the listener; only one listener is kept, so a new one replaces the
        // old.
        FeaturesStateRegistry.setFeaturesStateListener(listener)
    }
}
