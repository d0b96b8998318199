/*
 * Collects per-session monitoring counters and event names into a MonitoringAnalytics that exists
 * only between startSession and shutdown. Exceptions, screenshot capture errors, configuration
 * changes, logs and session events each feed this object. After each such call the controller
 * saves a copy of it through the data store. Feature integers are filtered by bit masks before
 * anything is counted. While no session is active, every change is skipped and nothing is saved.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.sessionreplay.SessionLogQueue
import com.instabug.library.sessionreplay.model.SessionLog
import com.instabug.library.util.extenstions.log
import com.instabug.library.visualusersteps.ReproConfigurationsProvider

internal class SessionMonitoringController(
    private val dataStore: SessionDataStore,
    private val configurationsProvider: ReproConfigurationsProvider,
) : SessionMonitor {
    /**
     * Null before startSession and after shutdown, and every recorder checks it, so calls made
     * outside a session do nothing.
     */
    private var analytics: MonitoringAnalytics? = null

    /**
     * Runs block only on the live analytics; when it is null the change is silently dropped.
     */
    private fun mutateAnalytics(block: (MonitoringAnalytics) -> Unit) {
        analytics?.let { block(it) }
    }

    override fun startSession(sessionId: String) {
        "[Monitoring] Initializing logging controller".log("IBG-SR")
        // Replaces any previous instance, so counters start again from the new instance's
        // defaults.
        analytics = MonitoringAnalytics(sessionId)
    }

    override fun shutdown() {
        "[Monitoring] Shutting down logging controller".log("IBG-SR")
        analytics = null
    }

    override fun recordException(throwable: Throwable?) {
        if (throwable == null) return
        // Only a SessionException found in the cause chain adds its errorName; a throwable with
        // none still leads to a save of the unchanged analytics.
        throwable.unwrapSessionExceptions()
            ?.also { exception -> mutateAnalytics { analytics -> analytics.events.add(exception.errorName) } }
        // Saves the result of copy() rather than the live instance, which keeps being mutated.
        analytics?.copy()?.let(dataStore::save)
    }

    // Returns the deepest SessionException found in the cause chain, or this one if none deeper.
    private fun Throwable.unwrapSessionExceptions(): SessionException? {
        // Starts at the receiver, so when no deeper match exists the receiver is returned if it is
        // a SessionException; otherwise the result is null.
        var lastException: Throwable? = this
        var currentException: Throwable? = this.cause

        while (currentException != null) {
            if (currentException is SessionException) lastException = currentException
            currentException = currentException.cause
        }

        return lastException as? SessionException
    }

    override fun onNewEvent(event: AnalyticsEvent) {
        // Capture errors add their code only when a session is live and repro screenshots are
        // available; in any other case the elvis returns before the save.
        if (event !is AnalyticsEvent.ScreenshotCaptureError) return
        (
                analytics?.takeIf { configurationsProvider.isReproScreenshotsAvailable }?.events?.add(event.errorCode)
                    ?: return
                )
            .also { analytics?.copy()?.let(dataStore::save) }
    }

    override fun onConfigurationsChanged(configurations: MonitoringStateEvent) {
        mutateAnalytics { analytics -> analytics.events.addAll(configurations.keys) }
        analytics?.copy()?.let(dataStore::save)
    }

    override fun onLog(log: SessionLog, feature: Int) {
        // The feature passes when it shares any bit with loggingMask (160, binary 1010_0000); for
        // example 0x20 passes but 0x40 does not.
        if (!feature.isLoggingFlagSet()) return
        // Log types are counted for every feature that passes, even if mutateIfFlagged then
        // ignores it, and unrecognised types go uncounted.
        log.countLogEntry()
        feature.mutateIfFlagged(IncrementDropCount)
        analytics?.copy()?.let(dataStore::save)
    }

    override fun recordSessionEvent(feature: Int) {
        if (!feature.isLoggingFlagSet()) return
        // The total rises before the dropped count, so each dropped event is also included in
        // sessionEventCount.
        mutateAnalytics(IncrementSessionEventCount)
        feature.mutateIfFlagged(IncrementDroppedSessionEventCount)
        analytics?.copy()?.let(dataStore::save)
    }

    private fun Int.mutateIfFlagged(mutation: (MonitoringAnalytics) -> Unit) {
        // Requires bit 0x80, so a feature that passed the logging mask only through bit 0x20 is
        // counted by the caller but takes no branch here.
        if (!isMaskedFlag()) return
        mutateAnalytics { data ->
            when (this) {
                129 -> data.loggingEnabled = true
                SessionLogQueue.LOG_DROPPED -> mutation(data)
                SessionLogQueue.LOG_WRITTEN -> data.eventCount++
            }
        }
    }

    private fun SessionLog.countLogEntry() {
        mutateAnalytics { data ->
            when (logType) {
                "USER_STEP" -> data.userStepCount++
                "SCREENSHOT" -> data.screenshotCount++
                "NETWORK_LOG" -> data.networkLogCount++
                "IBG_LOG" -> data.ibgLogCount++
            }
        }
    }

    private fun Int.isMaskedFlag(): Boolean {
        return this and 0x80 > 0
    }

    private val loggingMask: Int
        get() = 160

    private fun Int.isLoggingFlagSet(): Boolean {
        return and(loggingMask) > 0
    }
}

/**
 * Stateless singleton increment, passed as a function value to mutateAnalytics.
 */
private object IncrementSessionEventCount : (MonitoringAnalytics) -> Unit {
    override fun invoke(data: MonitoringAnalytics) {
        data.sessionEventCount++
    }
}

private object IncrementDroppedSessionEventCount : (MonitoringAnalytics) -> Unit {
    override fun invoke(data: MonitoringAnalytics) {
        data.droppedSessionEventCount++
    }
}

private object IncrementDropCount : (MonitoringAnalytics) -> Unit {
    override fun invoke(data: MonitoringAnalytics) {
        data.dropCount++
    }
}
