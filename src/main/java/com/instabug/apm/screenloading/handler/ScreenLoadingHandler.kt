/*
 * Holds at most one open screen loading trace together with its id. Every public entry point
 * except onReset posts its work to the executor. The trace and traceId fields are neither locked
 * nor volatile, so they depend on those tasks running one at a time. reportScreenLoading caches
 * the previous trace and opens a new one. endScreenLoading adds end-time attributes when the id
 * matches. Pause, cacheCurrentTrace and onReset write the trace to cache and clear it.
 */
package com.instabug.apm.screenloading.handler

import android.app.Activity
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.cache.model.ScreenLoadingTrace
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.util.ApmLogUtils
import java.util.concurrent.Executor

/**
 * A class responsible for end to end handling of [ScreenLoadingTrace] lifecycle, from creating a new screen loading trace and linking it to auto ui trace, filling attributes,
 * and flushing to cache when finished.
 *
 * @param uiLoadingMetricCacheHandler to flush screenLoading data in cache.
 * @param executor the executor for submitting loading tasks.
 */
internal class ScreenLoadingHandler(
    private val configurationProvider: ApmConfigurationProvider,
    private val uiLoadingMetricCacheHandler: UiLoadingMetricCacheHandler,
    private val executor: Executor,
    private val logger: InternalLogger
) : ActivityCallbacks {

    /**
     * Set together in createTrace and cleared together in flushTrace; a trace is only cached when
     * both are non-null.
     */
    private var trace: ScreenLoadingTrace? = null
    private var traceId: Long? = null

    fun cacheCurrentTrace() {
        executor.execute {
            val task = "CPScreenLoadingHandler.cacheCurrentTrace"
            runCatching {
                // The feature flag is read when the task runs on the executor, not when it is
                // submitted.
                if (configurationProvider.isApmFeatureEnabled()) flushTrace() else logger.w("$task was not called because feature is disabled")
            }
                .onFailure { ApmLogUtils.logError(logger, "Failed to cache current screenLoading trace", it) }
        }
    }

    /**
     * Flushes first so the previous trace is cached under its own id before both fields are
     * overwritten.
     */
    private fun restartTrace(startTime: Long, duration: Long, screenLoadingTraceId: Long) {
        flushTrace()
        createTrace(startTime, duration, screenLoadingTraceId)
    }

    /**
     * Runs on the executor, so it stays ordered with queued report or flush tasks.
     */
    fun endScreenLoading(
        screenLoadingEndTime: Long,
        screenLoadingTraceId: Long,
    ) = executor.execute {
        runCatching {
            // With no open trace (never reported, or already flushed by a pause), the call does
            // nothing and logs nothing.
            trace?.let {
                // Ignores ends for other traces: after a report with id 5, an end with id 4 only
                // logs a warning.
                if (traceId == null || screenLoadingTraceId != traceId) {
                    logger.w("endScreenLoading not reported because of invalid uiTraceId")
                } else {
                    // A non-positive end time records esl_mus as 0 and leaves the duration
                    // unchanged.
                    if (screenLoadingEndTime <= 0) addZeroMusAttribute(it)
                    else addMusAttributes(it, screenLoadingEndTime)
                }
            }
        }.onFailure {
            ApmLogUtils.logError(logger, "error while reporting endScreenLoading", it)
        }
    }

    fun reportScreenLoading(startTime: Long, duration: Long, screenLoadingTraceId: Long) {
        executor.execute {
            val task = "CPScreenLoadingHandler.reportScreenLoading"
            runCatching {
                if (configurationProvider.isApmFeatureEnabled()) restartTrace(startTime, duration, screenLoadingTraceId) else logger.w("$task was not called because feature is disabled")
            }
                .onFailure { ApmLogUtils.logError(logger, "error while reporting ScreenLoading", it) }
        }
    }

    private fun createTrace(startTime: Long, duration: Long, screenLoadingTraceId: Long) {
        trace = ScreenLoadingTrace()
        trace?.apply {
            this.startTime = startTime
            this.duration = duration
        }
        traceId = screenLoadingTraceId
    }


    /**
     * Caches the trace when the activity pauses, so an endScreenLoading that arrives afterwards
     * finds no trace and is dropped.
     */
    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            runCatching {
                if (configurationProvider.isApmFeatureEnabled()) {
                    flushTrace()
                } else logger.w("CPScreenLoadingHandler.onActivityPaused was not called because feature is disabled")
            }.onFailure { ApmLogUtils.logError(logger, "error while reporting ScreenLoading", it) }
        }
    }

    private fun addZeroMusAttribute(trace: ScreenLoadingTrace) =
        trace.addAttributes(mapOf("esl_mus" to 0L))

    /**
     * Moves the trace's end to musTime. Example: startTime 100 and duration 50 give muStartTime
     * 150. With musTime 400, the duration becomes 300, esl_mus_st is 150 and esl_mus is 250.
     */
    private fun addMusAttributes(trace: ScreenLoadingTrace, musTime: Long) {
        val muStartTime = trace.startTime + trace.duration
        trace.duration = musTime - trace.startTime
        trace.addAttributes(mapOf("esl_mus_st" to muStartTime, "esl_mus" to musTime - muStartTime))
    }

    /**
     * Caches only when both trace and id are present, then clears both regardless, so a second
     * flush in a row is a no-op.
     */
    private fun flushTrace() {
        trace?.let {
            traceId?.let { screenLoadingTraceId ->
                uiLoadingMetricCacheHandler.cacheTrace(it, screenLoadingTraceId)
            }
        }
        traceId = null
        trace = null
    }

    /**
     * Unlike the other entry points, this flushes on the calling thread instead of posting to the
     * executor.
     */
    fun onReset() {
        flushTrace()
    }

}
