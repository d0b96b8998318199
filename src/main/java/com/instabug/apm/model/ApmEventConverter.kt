package com.instabug.apm.model

/**
 * Turns a sanitized event's payload into the text the handlers store; null without a payload.
 */
internal object ApmEventConverter {
    /**
     * Keeps the given event's timing; the payload becomes its toString() text.
     */
    fun convert(event: ApmTimedEvent): ApmTimedEvent? =
        event.payload?.let { ApmTimedEvent(it.toString(), event.timing) }
}
