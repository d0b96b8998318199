package com.instabug.apm.appflow.manager

import com.instabug.apm.model.ApmTimedEvent

/**
 * startFlow, setFlowAttribute and endFlow each take the API call's event together with its timing.
 */
interface AppFlowManager {
    fun start()
    fun onAppLaunch()
    fun prepare()
    fun resume()
    fun startFlow(name: ApmTimedEvent)
    fun setFlowAttribute(attribute: ApmTimedEvent)
    fun endFlow(name: ApmTimedEvent)
}
