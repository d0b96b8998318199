package com.instabug.apm.appflow.model

/**
 * One attribute value as recorded at a point in time.
 */
internal class AppFlowTimedAttribute(
    val timestamp: Long,
    val key: String,
    val value: String
)
