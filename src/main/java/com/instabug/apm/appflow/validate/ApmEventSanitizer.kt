package com.instabug.apm.appflow.validate

import com.instabug.apm.model.ApmTimedEvent
import com.instabug.apm.sanitization.Sanitizer

/**
 * Only the payload is sanitized; the timing is carried over unchanged.
 */
internal object ApmEventSanitizer {
    /** A copy of the event with the sanitized payload, or null when nothing is left of it. */
    fun sanitizeEvent(sanitizer: Sanitizer, event: ApmTimedEvent): ApmTimedEvent? =
        sanitizer.sanitize(event.payload)?.let { ApmTimedEvent(it, event.timing) }
}
