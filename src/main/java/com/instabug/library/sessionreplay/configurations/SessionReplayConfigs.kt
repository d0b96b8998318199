/*
 * Read-only session replay settings: availability flags, size and count limits, and enabled
 * checks.
 */
package com.instabug.library.sessionreplay.configurations

/** The session replay settings that recording and upload read. */
interface SessionReplayConfigs {
    val srAvailable: Boolean
    val networkLogsAvailable: Boolean
    val ibgLogsAvailable: Boolean
    val userStepsAvailable: Boolean
    val isReproScreenshotsAvailable: Boolean
    val screenshotsCompressionQuality: Float
    /**
     * Sizes are megabytes as floats; the log queue converts them to bytes with 1024 * 1024.
     */
    val maxSDKSize: Float
    /**
     * A count of logs per session, not a size.
     */
    val maxLogs: Int
    val samplingRate: Int
    val maxSessionSize: Float
    val maxScreenshotsSizePerSession: Float
    val isMonitoringAvailable: Boolean
    val isCallbackEnabled: Boolean

    fun isEnabled(): Boolean
    fun isSrEnabled(): Boolean
    fun isLogsEnabled(): Boolean
    fun isSessionReplayActive(): Boolean
    fun isUserStepsActive(): Boolean
    fun isReproStepsEnabled(): Boolean
    fun isReproScreenshotsEnabled(): Boolean
    fun getLogLimit(logType: String): Int
}
