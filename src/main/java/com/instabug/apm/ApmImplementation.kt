/*
 * Forwards cross-platform APM calls: feature checks go to FeatureAvailabilityChecker,
 * screen-loading calls to the handler from UiTraceServiceLocator, and UI trace starts to the
 * locator's manager. Each call fetches its target from the locator again, and this class holds no
 * state between calls.
 */
package com.instabug.apm

import com.instabug.apm.configuration.featureavailability.FeatureAvailabilityCallback
import com.instabug.apm.configuration.featureavailability.FeatureAvailabilityChecker
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.di.UiTraceServiceLocator

/**
 * What the cross-platform entry points of InternalAPM run.
 */
internal class ApmImplementation {
    /**
     * The answer arrives through callback rather than as a return value.
     */
    fun checkFeatureEnabled(feature: String, apiName: String, callback: FeatureAvailabilityCallback) =
        FeatureAvailabilityChecker.checkAsync(feature, apiName, callback)

    /**
     * Takes the same feature and API name as the callback form above, but answers directly.
     */
    fun isFeatureEnabled(feature: String, apiName: String): Boolean =
        FeatureAvailabilityChecker.isAvailable(feature, apiName)

    /**
     * Both values pass through unchanged; any conversion happens in the handler.
     */
    fun endScreenLoading(activityLoadEndedMicrotime: Long, uiTraceId: Long) =
        UiTraceServiceLocator.getScreenLoadingHandler().endScreenLoading(activityLoadEndedMicrotime, uiTraceId)

    fun reportScreenLoading(startTimeMicro: Long, durationMicro: Long, uiTraceId: Long) =
        UiTraceServiceLocator.getScreenLoadingHandler().reportScreenLoading(startTimeMicro, durationMicro, uiTraceId)

    /** The screen starts now; its creation started at [activityCreateStartTime]. */
    @Suppress("UNUSED_PARAMETER")
    fun startUiTrace(screenName: String, uiTraceId: Long, activityCreateStartTime: Long) =
        UiTraceServiceLocator.getManager()
            .onUiTraceEvent(screenName, EventTimeMetricCapture().getTimeStampMicro(), activityCreateStartTime)
}
