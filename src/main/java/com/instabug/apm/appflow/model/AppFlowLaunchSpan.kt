package com.instabug.apm.appflow.model

/**
 * A new flow as it is stored: its start on both clocks, its launch and sessions, and whether it
 * started in background.
 */
internal class AppFlowLaunchSpan(
    val name: String,
    val timeStamp: Long,
    val startTime: Long,
    val appLaunchId: String,
    val sessionId: String?,
    val firstCoreSessionId: String?,
    val isBackground: Boolean
)
