/*
 * Per-session monitor contract; it also subscribes to screenshot analytics events.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.sessionreplay.model.SessionLog

/** Counts what happens in a session; errors and configuration changes reach it through [handleEvent]. */
interface SessionMonitor : Subscriber<AnalyticsEvent> {
    fun startSession(sessionId: String)
    fun shutdown()
    fun recordException(throwable: Throwable?)
    fun onConfigurationsChanged(configurations: MonitoringStateEvent)
    fun onLog(log: SessionLog, feature: Int)
    fun recordSessionEvent(feature: Int)

    /**
     * The when is the function's value, so it must cover every MonitoringEvent. The sealed type
     * lets it go without else, and a new subtype fails to compile here until it is handled.
     */
    fun handleEvent(event: MonitoringEvent) = when (event) {
        is MonitoringErrorEvent -> recordException(event.throwable)
        is MonitoringStateEvent -> onConfigurationsChanged(event)
    }
}
