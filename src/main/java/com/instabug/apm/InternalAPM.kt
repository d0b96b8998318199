package com.instabug.apm

import com.instabug.apm.configuration.featureavailability.FeatureAvailabilityCallback

object InternalAPM {
    /**
     * Resolved on first use through the service locator, so loading this object does not build the
     * implementation.
     */
    private val apmImplementation by lazy(ApmImplementationFactory)

    @JvmStatic
    fun _isFeatureEnabledCP(feature: String, apiName: String, callback: FeatureAvailabilityCallback) {
        // The result is delivered through the callback instead of being returned.
        apmImplementation.checkFeatureEnabled(feature, apiName, callback)
    }

    /**
     *  Checks if the feature is enabled or not synchronously
     *
     * @param feature the feature to check for
     *
     * @return true if the feature is enabled, otherwise false
     */
    @JvmStatic
    fun _isFeatureEnabledCP(feature: String, apiName: String): Boolean =
        apmImplementation.isFeatureEnabled(feature, apiName)

    /**
     * The end time is in microseconds, like the other screen-loading entry points here; the
     * second argument is the id of the UI trace whose screen loading ends.
     */
    @JvmStatic
    fun _endScreenLoadingCP(activityLoadEndedMicrotime: Long, uiTraceId: Long) {
        apmImplementation.endScreenLoading(activityLoadEndedMicrotime, uiTraceId)
    }

    @JvmStatic
    fun _reportScreenLoadingCP(startTimeMicro: Long, durationMicro: Long, uiTraceId: Long) {
        apmImplementation.reportScreenLoading(startTimeMicro, durationMicro, uiTraceId)
    }

    @JvmStatic
    fun _startUiTraceCP(screenName: String, uiTraceId: Long, activityCreateStartTime: Long) {
        apmImplementation.startUiTrace(screenName, uiTraceId, activityCreateStartTime)
    }
}
