/*
 * Holds one flow trace and derives its duration from the start and end times.
 */
package com.instabug.apm.appflow.model

internal class AppFlowTrace(
    val name: String,
    val timeStamp: Long,
    private val startTime: Long,
    private val endTime: Long?,
    val endReason: Int,
    val isBackground: Boolean,
    val firstCoreSessionId: String?,
    val attributes: Map<String, String>
) {
    /**
     * Null if there is no end or the end is before the start; a start of 100 and an end of 350
     * gives 250.
     */
    fun getDuration(): Long? = endTime?.takeIf { it >= startTime }?.minus(startTime)
}
