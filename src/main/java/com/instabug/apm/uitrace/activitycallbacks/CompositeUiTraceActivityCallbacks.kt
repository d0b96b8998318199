/*
 * Each forwarded lifecycle event captures one EventTimeMetricCapture and hands that same instance
 * to every listener, so all listeners see an identical moment. The four events with no
 * ActivityCallbacks counterpart are ignored.
 */
package com.instabug.apm.uitrace.activitycallbacks

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.instabug.apm.model.EventTimeMetricCapture
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Takes the application's activity lifecycle and hands each event, with the moment it was seen,
 * to every added listener. Adding a listener twice keeps one.
 */
internal class CompositeUiTraceActivityCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * This set is copy-on-write, so dispatch iterates a snapshot. Adding or removing a listener
     * during dispatch neither throws nor changes the loop already running.
     */
    private val callbacks = CopyOnWriteArraySet<ActivityCallbacks>()

    fun add(callback: ActivityCallbacks) {
        callbacks.add(callback)
    }

    fun remove(callback: ActivityCallbacks) {
        callbacks.remove(callback)
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        val time = EventTimeMetricCapture()
        // The previous-timestamp argument is the capture's own monotonic time in microseconds, not
        // its wall-clock time.
        callbacks.forEach { it.onActivityPreCreated(activity, savedInstanceState, time, time.getMicroTime()) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val time = EventTimeMetricCapture()
        callbacks.forEach { it.onActivityCreated(activity, savedInstanceState, time, time.getMicroTime()) }
    }

    override fun onActivityResumed(activity: Activity) {
        val time = EventTimeMetricCapture()
        callbacks.forEach { it.onActivityResumed(activity, time, time.getMicroTime()) }
    }

    override fun onActivityPaused(activity: Activity) {
        val time = EventTimeMetricCapture()
        // A pause carries no previous timestamp, because the listener method for it takes none.
        callbacks.forEach { it.onActivityPaused(activity, time) }
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
