package com.instabug.apm.appflow.configuration

internal interface AppFlowConfigurations {
    var featureEnabled: Boolean
    var attributesEnabled: Boolean
    var requestLimit: Int
    var storeLimit: Int
    var attributesStoreLimit: Int
    /**
     * In milliseconds; a background stay longer than this ends the running flows.
     */
    var idlingTimeThresholdMs: Int

    /** APM and the app-flows feature are both on. */
    val enabled: Boolean

    fun reset()
}
