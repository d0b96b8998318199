package com.instabug.apm.appflow.model

/**
 * An attribute of a stored flow, by the flow's row id.
 */
internal class AppFlowTimedAttribute(
    val flowId: Long,
    val key: String,
    val value: String
)
