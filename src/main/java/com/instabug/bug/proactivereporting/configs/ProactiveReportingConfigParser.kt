/*
 * Copies proactive reporting settings from a configuration JSON into the config provider, which
 * stores them. A null object changes nothing. A missing key writes that key's default, replacing
 * the earlier value.
 */
package com.instabug.bug.proactivereporting.configs

import com.instabug.bug.di.BugServiceLocator
import org.json.JSONObject

internal object ProactiveReportingConfigParser : ProactiveReportingConfigHandler {
    /**
     * Resolved through the service locator on every access rather than held.
     */
    private val provider: ProactiveReportingConfigs
        get() = BugServiceLocator.getProactiveReportingConfigProvider()

    override fun handle(json: JSONObject?) {
        json?.let { config ->
            provider.proactiveReportingBEAvailability =
                config.optBoolean(proactiveReportingBEAvailability.first, proactiveReportingBEAvailability.second)
            provider.shouldDropLogs =
                config.optBoolean(shouldDropLogs.first, shouldDropLogs.second)
            provider.modalsGapBEValue =
                config.optLong(modalsGapBEValue.first, modalsGapBEValue.second)
            provider.detectionGapBEValue =
                config.optLong(detectionGapBEValue.first, detectionGapBEValue.second)
        }
    }
}
