package com.instabug.library.internal.crossplatform

import com.instabug.library.networkinterception.NetworkInterceptionServiceLocator
import com.instabug.library.util.threading.PoolProvider

/**
 * Registry for asynchronous state delivery.
 */
internal object FeaturesStateRegistry : FeaturesStateNotifier {

    /**
     * Volatile so a listener set on one thread is seen by threads that dispatch.
     */
    @Volatile
    private var stateListener: FeaturesStateListener? = null

    /**
     * Delivers the current features state to the registered listener, if any.
     */
    override fun dispatchState() {
        // With no listener registered the state is not built at all.
        stateListener?.invoke(createCoreFeaturesState())
    }

    /**
     * Builds the features state from the network interception configurations.
     */
    private fun createCoreFeaturesState(): CoreFeaturesState {
        return NetworkInterceptionServiceLocator.configurationProvider.run {
            CoreFeaturesState(
                isW3CNetworkExternalTraceIdEnabled,
                isAttachingGeneratedW3CExternalTraceIdEnabled,
                isAttachingCapturedW3CExternalTraceIdEnabled
            )
        }
    }

    /**
     * Returns current state of requested features asynchronously.
     */
    fun requestFeatureState(@FeatureStateId feature: Int, callback: FeatureStateCallback) {
        // The answer is computed when the task runs, not when it is requested, so it reflects the
        // configuration at that time.
        PoolProvider.postIOTask(Runnable {
            deliverFeatureState(callback, feature)
        })
    }

    /**
     * Delivers requested features state.
     */
    private fun deliverFeatureState(callback: FeatureStateCallback, feature: Int) {
        callback.invoke(checkFeatureEnabled(feature))
    }

    /**
     * Returns current state of requested features.
     */
    fun isFeatureEnabled(@FeatureStateId feature: Int): Boolean {
        return checkFeatureEnabled(feature)
    }

    /**
     * Returns current state of requested feature.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun checkFeatureEnabled(feature: Int): Boolean {
        return NetworkInterceptionServiceLocator.configurationProvider.run {
            when (feature) {
                // Ids 1 to 3 map to the three trace-id settings; any other id reports false rather
                // than failing.
                1 -> isW3CNetworkExternalTraceIdEnabled
                2 -> isAttachingGeneratedW3CExternalTraceIdEnabled
                3 -> isAttachingCapturedW3CExternalTraceIdEnabled
                else -> false
            }
        }
    }

    /**
     * Sets [stateListener] field.
     *
     * @param listener receives the features state on dispatch.
     */
    fun setFeaturesStateListener(listener: FeaturesStateListener?) {
        stateListener = listener
    }
}
