package com.instabug.apm.configuration

import org.json.JSONObject

/** Applies a feature's part of the features response to its settings. */
internal interface ConfigurationHandler {
    /**
     * Null when the features response has no APM part.
     */
    fun applyConfiguration(runtimeConfig: JSONObject?)
    fun reset()
}
