/*
 * Gathers one composable's six timing captures, a start and an end for each phase, in slots
 * indexed by event id.
 */
package com.instabug.apm.compose.compose_spans.model

import com.instabug.apm.model.EventTimeMetricCapture

// Start and end captures for composition, measuring and layout, and rendering
private const val CAPTURES_COUNT = 6

internal data class ComposeSpansModel(val composableName: String) {
    val captures: Array<EventTimeMetricCapture?> = arrayOfNulls(size = CAPTURES_COUNT)

    fun setCapture(eventId: Int, eventTimeCapture: EventTimeMetricCapture) {
        // Event ids outside 0 to 5 are dropped silently, so an id of 6 changes nothing.
        if (eventId < 0 || eventId >= captures.size) return
        captures[eventId] = eventTimeCapture
    }

    fun isComplete(): Boolean = captures.all { it != null }
}
