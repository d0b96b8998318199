package com.instabug.apm.appflow.validate

import com.instabug.apm.model.ApmTimedEvent
import com.instabug.apm.sanitization.SanitizationValidator

/**
 * Only the payload is checked; the event's timing is never validated.
 */
internal object AppFlowValidator {
    fun isValid(validator: SanitizationValidator, event: ApmTimedEvent): Boolean =
        validator.isValid(event.payload)
}
