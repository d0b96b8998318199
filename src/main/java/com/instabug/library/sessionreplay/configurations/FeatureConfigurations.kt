/*
 * Adds the SDK-side switches and their setters to the read-only settings, along with entry points
 * that apply a JSON string and a modes map. monitoringEvent snapshots them for the monitor.
 */
package com.instabug.library.sessionreplay.configurations

import com.instabug.library.sessionreplay.monitoring.MonitoringStateEvent

/** The session replay settings with their server and SDK switches. */
interface FeatureConfigurations : SessionReplayConfigs {
    fun isReproStepsFromModes(): Boolean
    fun isReproStepsEnabledSDK(): Boolean
    fun isReproScreenShotsEnabledSDK(): Boolean
    fun isReproScreenshotsSdkEnabled(): Boolean
    fun isUserStepsEnabledSdk(): Boolean
    fun isIbgLogsEnabledSdk(): Boolean
    fun isMonitoringEnabledSdk(): Boolean
    fun getSessionLinkPrefix(): String?
    fun getReproProxyAuthId(): Int

    fun updateFromJson(newConfig: String)
    fun handle(modesMap: Map<*, *>)
    /**
     * SessionReplay's public setters hand calls like this one to the coordinator's runtime change
     * handler; when no coordinator exists yet, the change is dropped.
     */
    fun setEnabled(enabled: Boolean)
    fun setSrEnabledSdk(srEnabledSdk: Boolean)
    fun setIbgLogsEnabledSdk(ibgLogsEnabledSdk: Boolean)
    fun setUserStepsEnabledSdk(userStepsEnabledSdk: Boolean)
    fun setMonitoringEnabledSdk(monitoringEnabledSdk: Boolean)
    fun setReproStepsEnabledSDK(reproStepsEnabledSdk: Boolean)
    fun setReproScreenShotsEnabledSDK(reproScreenShotsEnabledSdk: Boolean)

    /** The state of the settings as the monitor records it. */
    val monitoringEvent: MonitoringStateEvent
        get() = MonitoringStateEvent(this, isEnabled())
}
