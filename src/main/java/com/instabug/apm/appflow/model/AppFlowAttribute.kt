/*
 * Carries one flow attribute change, and any of its fields may be null.
 */
package com.instabug.apm.appflow.model

internal data class AppFlowAttribute(
    val name: String?,
    val key: String?,
    val value: String?,
)
