/*
 * Holds session replay settings from two sources: remote values written by updateFromJson into
 * corePref-backed properties, and SDK-side switches kept in plain fields that start true. The
 * is...Enabled and is...Active checks combine the two, so a feature reports on only when every
 * flag it reads is true. updateFromJson stores the log limits first and then the nested
 * session_replay object. handle maps a numeric capturing mode onto the repro steps and screenshot
 * switches.
 */
package com.instabug.library.sessionreplay.configurations

import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.sessionreplay.SessionReplayDependencies
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class SessionReplayConfigsImpl : FeatureConfigurations {

    /**
     * Starts true and changes only through setEnabled; isEnabled returns it without consulting any
     * remote flag.
     */
    private var enabled: Boolean = true

    override var srAvailable: Boolean by corePref(SessionReplayDependencies.srAvailablePref)
        private set

    private var srEnabledSdk: Boolean = true

    override var networkLogsAvailable: Boolean by corePref(SessionReplayDependencies.networkLogsAvailablePref)
        private set

    private var ibgLogsEnabledSdk: Boolean = true

    var networkLogLimit: Int by corePref(SessionReplayDependencies.networkLogLimitPref)
        private set

    override var ibgLogsAvailable: Boolean by corePref(SessionReplayDependencies.ibgLogsAvailablePref)
        private set

    private var monitoringEnabledSdk: Boolean = true

    var ibgLogsLimit: Int by corePref(SessionReplayDependencies.ibgLogsLimitPref)
        private set

    override var userStepsAvailable: Boolean by corePref(SessionReplayDependencies.userStepsAvailablePref)
        private set

    private var userStepsEnabledSdk: Boolean = true

    /**
     * Unlike most remote-backed properties here, this one and isMonitoringAvailable have a public
     * setter.
     */
    override var isReproScreenshotsAvailable: Boolean by corePref(SessionReplayDependencies.reproScreenshotsAvailablePref)

    /**
     * This is a separate field from reproScreenShotsEnabledSdk below. handle sets both to the same
     * value, but only reproScreenShotsEnabledSdk is read by isReproScreenshotsEnabled.
     */
    private var reproScreenshotsSdkEnabled: Boolean = true

    override var screenshotsCompressionQuality: Float by corePref(SessionReplayDependencies.screenshotsCompressionQualityPref)
        private set

    /**
     * Changed by handle or setReproStepsFromModes; read only by isReproStepsFromModes.
     */
    private var reproStepsFromModes: Boolean = true

    override var maxSDKSize: Float by corePref(SessionReplayDependencies.maxSdkSizePref)
        private set

    override var maxLogs: Int by corePref(SessionReplayDependencies.maxLogsPref)
        private set

    override var samplingRate: Int by corePref(SessionReplayDependencies.samplingRatePref)
        private set

    override var maxSessionSize: Float by corePref(SessionReplayDependencies.maxSessionSizePref)
        private set

    override var maxScreenshotsSizePerSession: Float by corePref(SessionReplayDependencies.maxScreenshotsSizePerSessionPref)
        private set

    override var isMonitoringAvailable: Boolean by corePref(SessionReplayDependencies.monitoringAvailablePref)

    private var reproStepsEnabledSdk: Boolean = true

    private var reproScreenShotsEnabledSdk: Boolean = true

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun isReproStepsEnabled(): Boolean {
        // Needs the local repro steps switch plus isSrEnabled, which in turn needs both
        // srEnabledSdk and the remote srAvailable.
        return isReproStepsEnabledSDK() && isSrEnabled()
    }

    override fun isReproStepsFromModes(): Boolean {
        return reproStepsFromModes
    }

    override fun isReproScreenShotsEnabledSDK(): Boolean {
        return reproScreenShotsEnabledSdk
    }

    override fun isReproScreenshotsEnabled(): Boolean {
        // Three gates must all be true: the local screenshot switch, session replay enabled, and
        // the remote screenshots flag.
        return isReproScreenShotsEnabledSDK() && isSrEnabled() && isReproScreenshotsAvailable
    }

    override fun isReproStepsEnabledSDK(): Boolean {
        return reproStepsEnabledSdk
    }

    override fun isSrEnabled(): Boolean {
        return srEnabledSdk && srAvailable
    }

    override fun isLogsEnabled(): Boolean {
        return ibgLogsAvailable && isIbgLogsEnabledSdk()
    }

    /**
     * Reads only the two monitoring flags, so it can be true while srAvailable is false.
     */
    override fun isSessionReplayActive(): Boolean {
        return isMonitoringAvailable && isMonitoringEnabledSdk()
    }

    override fun getSessionLinkPrefix(): String? {
        val link = internalSessionLinkPrefix
        // "broken_link" is the fallback stored when the config has no url
        return if (link == "broken_link") {
            null
        } else {
            link
        }
    }

    /**
     * "IBG_LOG" yields ibgLogsLimit, which is 500 when the config omitted it; any unknown type
     * yields Int.MAX_VALUE, so it is not capped.
     */
    override fun getLogLimit(logType: String): Int {
        return when (logType) {
            "IBG_LOG" -> ibgLogsLimit
            "NETWORK_LOG" -> networkLogLimit
            else -> Int.MAX_VALUE
        }
    }

    /**
     * Returns the constant 3 whatever the stored state is.
     */
    override fun getReproProxyAuthId(): Int {
        return 3
    }

    override fun updateFromJson(newConfig: String) {
        // Log limits are stored before session_replay is read, so a failure partway leaves the
        // earlier writes in place. Invalid JSON or any other Throwable is caught, reported and
        // logged, and never rethrown.
        try {
            JSONObject(newConfig)
                .parseLogLimits()
                .parseSessionReplayConfig()
        } catch (e: Throwable) {
            val ibgExceptionMessage = "Something Went Wrong While Handling Session Replay Configurations Change"
            val errorMessage = ibgExceptionMessage.constructErrorMessage(e)
            InstabugCore.reportError(e, errorMessage)
            InstabugSDKLogger.e(
                LOG_TAG,
                errorMessage,
                e,
            )
        }
    }

    /**
     * Key 4 holds the capturing mode. Mode 0 turns all four switches off. Mode 1 turns steps on
     * and screenshots off. Mode 2 or higher turns all four on. A missing or null entry changes
     * nothing, and a non-Int value makes the cast throw.
     */
    override fun handle(modesMap: Map<*, *>) {
        (modesMap[NUMBERS_TO_STEPS_CAPTURING_MODES_KEY] as Int?)?.let {
            setReproStepsFromModes(it > STEPS_CAPTURING_MODES_OFF)
            setReproStepsEnabledSDK(it > STEPS_CAPTURING_MODES_OFF)
            setReproScreenshotsSdkEnabled(it > STEPS_CAPTURING_MODES_SCREENSHOT_ONLY)
            setReproScreenShotsEnabledSDK(it > STEPS_CAPTURING_MODES_SCREENSHOT_ONLY)
        }
    }

    override fun setUserStepsEnabledSdk(userStepsEnabledSdk: Boolean) {
        this.userStepsEnabledSdk = userStepsEnabledSdk
    }

    override fun setMonitoringEnabledSdk(monitoringEnabledSdk: Boolean) {
        this.monitoringEnabledSdk = monitoringEnabledSdk
    }

    override fun setIbgLogsEnabledSdk(ibgLogsEnabledSdk: Boolean) {
        this.ibgLogsEnabledSdk = ibgLogsEnabledSdk
    }

    override fun setReproStepsEnabledSDK(reproStepsEnabledSdk: Boolean) {
        this.reproStepsEnabledSdk = reproStepsEnabledSdk
    }

    override fun setSrEnabledSdk(srEnabledSdk: Boolean) {
        this.srEnabledSdk = srEnabledSdk
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun isUserStepsActive(): Boolean {
        return userStepsAvailable && isUserStepsEnabledSdk()
    }

    override fun isUserStepsEnabledSdk(): Boolean {
        return userStepsEnabledSdk
    }

    override fun isReproScreenshotsSdkEnabled(): Boolean {
        return reproScreenshotsSdkEnabled
    }

    override fun setReproScreenShotsEnabledSDK(reproScreenShotsEnabledSdk: Boolean) {
        this.reproScreenShotsEnabledSdk = reproScreenShotsEnabledSdk
    }

    override fun isMonitoringEnabledSdk(): Boolean {
        return monitoringEnabledSdk
    }

    fun setReproStepsFromModes(reproStepsFromModes: Boolean) {
        this.reproStepsFromModes = reproStepsFromModes
    }

    override fun isIbgLogsEnabledSdk(): Boolean {
        return ibgLogsEnabledSdk
    }

    /**
     * Backed by corePref like the remote settings; read only through getSessionLinkPrefix.
     */
    private var internalSessionLinkPrefix: String by corePref(SessionReplayDependencies.sessionLinkPrefixPref)

    override var isCallbackEnabled: Boolean by corePref(SessionReplayDependencies.callbackEnabledPref)
        private set

    /**
     * Keys that are absent fall back to 10240 and 500. The receiver is returned so
     * parseSessionReplayConfig can be chained after it.
     */
    private fun JSONObject.parseLogLimits(): JSONObject {
        this@SessionReplayConfigsImpl.networkLogLimit = optInt("network_log_char_limit", 10240)
        this@SessionReplayConfigsImpl.ibgLogsLimit = optInt("instabug_log_char_limit", 500)
        return this
    }

    private fun JSONObject.parseSessionReplayConfig(): JSONObject? {
        // If session_replay is absent, optJSONObject returns null and none of these properties is
        // written, so the previously stored values remain. When the object exists without
        // "enabled", srAvailable becomes false, while most other flags default to true.
        return optJSONObject("session_replay")?.also { srConfig ->
            this@SessionReplayConfigsImpl.srAvailable = srConfig.optBoolean("enabled", false)
            this@SessionReplayConfigsImpl.networkLogsAvailable = srConfig.optBoolean("network", true)
            this@SessionReplayConfigsImpl.userStepsAvailable = srConfig.optBoolean("user_steps", true)
            this@SessionReplayConfigsImpl.isReproScreenshotsAvailable = srConfig.optBoolean("screenshots", true)
            // Kept as a fraction; BitmapCompressorImpl multiplies it by 100, so the default 0.25
            // becomes quality 25.
            this@SessionReplayConfigsImpl.screenshotsCompressionQuality =
                srConfig.optDouble("screenshots_compression", 0.25).toFloat()
            this@SessionReplayConfigsImpl.ibgLogsAvailable = srConfig.optBoolean("instabug_log", true)
            this@SessionReplayConfigsImpl.maxSDKSize = srConfig.optDouble("max_sdk_mb", 50.0).toFloat()
            this@SessionReplayConfigsImpl.maxLogs = srConfig.optInt("max_logs", 500)
            this@SessionReplayConfigsImpl.samplingRate = srConfig.optInt("sampling_rate", 30)
            this@SessionReplayConfigsImpl.maxSessionSize = srConfig.optDouble("max_session_mb", 15.0).toFloat()
            this@SessionReplayConfigsImpl.maxScreenshotsSizePerSession =
                srConfig.optDouble("max_session_screenshots_mb", 2.0).toFloat()
            this@SessionReplayConfigsImpl.isMonitoringAvailable = srConfig.optBoolean("monitoring_metadata_enabled", true)
            // A missing url stores the fallback, which getSessionLinkPrefix turns into null.
            this@SessionReplayConfigsImpl.internalSessionLinkPrefix = srConfig.optString("url", "broken_link")
            this@SessionReplayConfigsImpl.isCallbackEnabled = srConfig.optBoolean("callback_enabled", true)
        }
    }

    fun setReproScreenshotsSdkEnabled(reproScreenshotsSdkEnabled: Boolean) {
        this.reproScreenshotsSdkEnabled = reproScreenshotsSdkEnabled
    }

    companion object {
        private const val LOG_TAG = "IBG-Core"
        /**
         * Both mode thresholds are compared with a strict greater-than in handle, so a mode equal
         * to a threshold counts as below it.
         */
        private const val NUMBERS_TO_STEPS_CAPTURING_MODES_KEY: Int = 4
        private const val STEPS_CAPTURING_MODES_OFF: Int = 0
        private const val STEPS_CAPTURING_MODES_SCREENSHOT_ONLY: Int = 1
    }
}
