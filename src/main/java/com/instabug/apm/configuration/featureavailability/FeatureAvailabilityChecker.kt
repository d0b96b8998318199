/*
 * Answers whether an API of a named feature may be used, either synchronously or by running the
 * check on the APM executor and handing the result to a callback from there. Only "screen_loading"
 * is recognized, and it is checked through a newly created screen-loading validator; any other
 * feature name yields false.
 */
package com.instabug.apm.configuration.featureavailability

import com.instabug.apm.di.ApmServiceLocator
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator

internal object FeatureAvailabilityChecker {

    fun checkAsync(
        feature: String,
        apiName: String,
        callback: FeatureAvailabilityCallback
    ) {
        ApmServiceLocator.getExecutor().execute {
            invokeCallback(callback, feature, apiName)
        }
    }

    fun isAvailable(feature: String, apiName: String): Boolean {
        return isScreenLoadingAvailable(feature, apiName)
    }

    private fun invokeCallback(
        callback: FeatureAvailabilityCallback,
        feature: String,
        apiName: String
    ) {
        callback.invoke(isScreenLoadingAvailable(feature, apiName))
    }

    private fun isScreenLoadingAvailable(feature: String, apiName: String): Boolean {
        return when (feature) {
            "screen_loading" -> {
                ScreenLoadingServiceLocator.createApiValidator().validateApi(apiName)
            }

            else -> false
        }
    }
}
