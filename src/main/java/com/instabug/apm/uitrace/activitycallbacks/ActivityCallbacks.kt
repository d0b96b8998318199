package com.instabug.apm.uitrace.activitycallbacks

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * The activity events a UI-trace feature listens to, each with the time it was seen; a listener
 * overrides the ones it needs. register/unregister are called when it is added or removed.
 */
internal interface ActivityCallbacks {
    /**
     * Every hook is a no-op by default. One timeMetric object is shared by all listeners of one
     * event, so listeners must not treat it as their own.
     */
    fun onActivityPreCreated(
        activity: Activity,
        bundle: Bundle?,
        timeMetric: EventTimeMetricCapture,
        previousTimeStampMicro: Long
    ) {
    }

    fun onActivityCreated(
        activity: Activity,
        bundle: Bundle?,
        timeMetric: EventTimeMetricCapture,
        previousTimeStampMicro: Long
    ) {
    }

    fun onActivityResumed(activity: Activity, timeMetric: EventTimeMetricCapture, previousTimeStampMicro: Long) {}

    fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {}

    fun register() {}

    fun unregister() {}
}
