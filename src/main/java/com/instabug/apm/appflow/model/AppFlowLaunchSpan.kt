package com.instabug.apm.appflow.model

/**
 * A span carrying the app launch id and whether the span completed.
 */
internal class AppFlowLaunchSpan(
    val name: String,
    val startTime: Long,
    val endTime: Long,
    val appLaunchId: String,
    val sessionId: String?,
    val appVersion: String?,
    val completed: Boolean
)
