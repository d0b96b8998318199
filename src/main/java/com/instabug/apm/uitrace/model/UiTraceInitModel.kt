package com.instabug.apm.uitrace.model

/**
 * What a handler knows when a UI trace starts (times in microseconds).
 */
internal data class UiTraceInitModel(
    val timeStampMicro: Long,
    val startTimeStampMicro: Long,
    val mainThreadTimeStampMicro: Long,
    val batteryLevel: Int,
    val powerSaveMode: Boolean,
    val deviceOrientation: String?,
    val screenName: String,
    val pageTitle: String,
    val isNativeUiTrace: Boolean
)
