package com.instabug.apm.model

/**
 * An APM API call's argument with the time the call was made.
 */
class ApmTimedEvent(
    val payload: Any?,
    val timing: EventTimeMetricCapture = EventTimeMetricCapture()
)
