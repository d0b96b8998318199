/*
 * Checks whether a public API call may proceed by testing configuration flags in a fixed order. At
 * the first failing flag it logs an error naming the API and returns false. It returns true only
 * when feature availability, APM, auto UI traces, screen loading availability and screen loading
 * enablement all pass.
 */
package com.instabug.apm.screenloading

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.configuration.ApmFeatureChecker
import com.instabug.apm.logger.internal.InternalLogger

internal class ApiCallValidator(
    private val configurationProvider: ApmConfigurationProvider,
    private val logger: InternalLogger
) : ApmFeatureChecker {

    /**
     * The `when` stops at the first failing branch, so only one message is logged per call. For
     * example, with APM disabled and screen loading also disabled, only the APM message appears,
     * because the APM check comes first.
     */
    override fun validateApi(apiName: String): Boolean {
        return when {
            !configurationProvider.isFeatureAvailable() -> logError(
                "$apiName wasn’t called as the feature seems to be disabled for your company " +
                        "on Instabug. Please contact Instabug’s support team from your dashboard for " +
                        "more information."
            )

            !configurationProvider.isApmEnabled() -> logError(
                "$apiName wasn't called. Please make sure to enable APM first by following " +
                        "the instructions at this link: https://docs.instabug.com/reference" +
                        "#enable-or-disable-apm"
            )

            !configurationProvider.isAutoUiTraceEnabled() -> logError(
                "$apiName wasn't called. Please make sure to enable Auto UI Traces first by " +
                        "following the instructions at this link: https://docs.instabug.com/reference/" +
                        "enable-or-disable-auto-ui-trace"
            )

            !configurationProvider.isScreenLoadingAvailable() -> logError(
                "$apiName wasn’t called as the feature seems to be disabled for your company " +
                        "on Instabug. Please contact Instabug’s support team from your dashboard for " +
                        "more information."
            )

            !configurationProvider.isScreenLoadingEnabled() -> logError(
                "$apiName wasn't called. Please make sure to enable Screen Loading first by " +
                        "following the instructions at this link: https://docs.instabug.com/reference/" +
                        "enable-or-disable-screen-loading"
            )

            else -> true
        }
    }

    /**
     * Logs at error level and always returns false, so each failing branch of validateApi both
     * reports the reason and yields the result.
     */
    private fun logError(message: String): Boolean {
        logger.e(message)
        return false
    }

}
