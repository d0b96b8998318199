package com.instabug.apm.configuration

import org.json.JSONObject

/**
 * Takes the APM part of the features response and stores the settings it holds.
 */
interface ConfigurationParser {
    /**
     * Null when the response has no APM part; ApmConfigurationProviderImpl then resets to
     * defaults.
     */
    fun parse(jsonObject: JSONObject?)

    fun reset()
}
