package com.instabug.apm.uitrace.model

/**
 * What ends a UI trace: flag bits to add, the end time (on the clock of the start) and its name.
 */
internal data class UiTraceUpdateParams(
    val flag: Int,
    val extraFlag: Int,
    val endTime: Long,
    val name: String
)
