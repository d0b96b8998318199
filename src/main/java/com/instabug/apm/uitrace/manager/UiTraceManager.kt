/*
 * A contract for setting up, toggling and disabling UI tracing, and for feeding it screen events.
 */
package com.instabug.apm.uitrace.manager

internal interface UiTraceManager {
    fun init()
    fun onStateChanged()
    fun disable()
    fun endAllUiTraces()
    fun onUiTraceEvent(screenName: String?, captureTime: Long, previousTimeStampMicro: Long)
}
