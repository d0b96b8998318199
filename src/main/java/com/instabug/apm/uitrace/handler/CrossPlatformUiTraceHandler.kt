/*
 * Records UI traces for screens that are reported by name through onScreenChanged rather than by
 * activity lifecycle, and attaches each trace to whatever activity the tracking delegate reports
 * as current. Every callback does its work on the executor inside runCatching, so failures are
 * logged and never thrown back to the caller. The screen last accepted is kept in
 * currentScreenName. The first accepted screen only starts a trace, and each later one ends the
 * trace under the old name before starting one under the new name. onActivityPaused also ends the
 * trace under that name, traces are keyed in the repository by the bare screen name, and a new
 * session clears the running session's traces.
 */
package com.instabug.apm.uitrace.handler

import android.app.Activity
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.handler.session.SessionObserver
import com.instabug.apm.handler.session.SessionObservers
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.model.UiTraceInitModel
import com.instabug.apm.uitrace.repo.UiTraceRepository
import com.instabug.apm.uitrace.util.UiTraceUtils
import com.instabug.apm.util.device.DeviceStateProvider2
import com.instabug.apm.util.logError
import com.instabug.apm.util.view.isHidden
import com.instabug.library.model.common.Session
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import java.util.concurrent.Executor

internal class CrossPlatformUiTraceHandler(
    private val trackingDelegate: InstabugInternalTrackingDelegate,
    private val executor: Executor,
    private val configurationProvider: ApmConfigurationProvider,
    private val repo: UiTraceRepository,
    private val logger: InternalLogger,
    private val deviceStateProvider: DeviceStateProvider2
) : ActivityCallbacks, SessionObserver {

    /**
     * Empty until the first traceable screen arrives, and onScreenChanged treats a blank value as
     * meaning no trace has been opened yet. It is read and written only inside executor tasks.
     */
    private var currentScreenName: String = ""

    override fun onActivityPaused(
        activity: Activity,
        timeMetric: EventTimeMetricCapture
    ) {
        // Ends the trace under the current screen name at the pause's getTimeStampMicro value.
        // This is skipped when no screen has been seen yet, when tracing is disabled, or when the
        // paused activity is hidden. currentScreenName is left unchanged, so a later screen change
        // still goes through switchScreenTrace.
        executor.execute {
            runCatching {
                if (currentScreenName.shouldTrace() && !activity.isHidden()) {
                    finishTrace(currentScreenName, activity, timeMetric.getTimeStampMicro())
                }
            }.onFailure { error ->
                logger.logError("error while handling cp ui trace $currentScreenName at onActivityPaused", error)
            }
        }
    }

    override fun onNewSessionStarted(runningSession: Session, session: Session?) {
        executor.execute {
            runCatching {
                if (configurationProvider.isTracingEnabled) {
                    // Only traces belonging to the running session's id are removed, and nothing
                    // is cleared while tracing is disabled.
                    repo.clearSessionTraces(runningSession.id)
                }
            }.onFailure { error ->
                logger.logError("error while handling cp ui traces on new session start", error)
            }
        }
    }

    fun onScreenChanged(
        screenName: String?,
        timeStampMicro: Long,
        previousTimeStampMicro: Long
    ) {
        executor.execute {
            runCatching {
                // A null or blank name, or any name while tracing is off, leaves both the
                // repository and currentScreenName untouched.
                if (screenName != null && screenName.shouldTrace()) {
                    // first screen only starts a trace, later screens end the current one first
                    if (currentScreenName.isBlank()) {
                        startCurrentScreenTrace(screenName, timeStampMicro, previousTimeStampMicro)
                    } else {
                        // Example: after "Home" was started, a call with "Cart" at 5000 ends
                        // "Home" at 5000 and starts "Cart" at 5000.
                        switchScreenTrace(screenName, timeStampMicro, previousTimeStampMicro)
                    }
                    // Updated even when no trace was started because no visible current activity
                    // was found, so the next change will still try to end a trace under this name.
                    currentScreenName = screenName
                }
            }.onFailure { th ->
                logger.logError("Error while handling cp screen changed while starting ui trace for $screenName", th)
            }
        }
    }

    private fun switchScreenTrace(
        screenName: String,
        timeStampMicro: Long,
        previousTimeStampMicro: Long
    ) {
        // Stopping must run first because it reads currentScreenName, which still holds the old
        // screen until onScreenChanged overwrites it after this returns.
        stopCurrentScreenTrace(timeStampMicro)
        startCurrentScreenTrace(screenName, timeStampMicro, previousTimeStampMicro)
    }


    private fun stopCurrentScreenTrace(timeStampMicro: Long) {
        (trackingDelegate.currentActivity ?: run {
            logger.e("Can not stop tracing the current screen because Activity is null")
            null
        })?.takeIf {
            !it.isHidden()
        }?.let {
            finishTrace(
                traceName = currentScreenName,
                activity = it,
                timeStampMicro = timeStampMicro
            )
        }
    }

    private fun finishTrace(
        traceName: String,
        activity: Activity,
        timeStampMicro: Long,
    ) {
        // The repository returns the ended trace or null, and the finish is logged only when a
        // trace came back.
        repo.endTrace(
            traceKey = traceName,
            endModel = UiTraceUtils.buildEndModel(
                activity = activity,
                timeStampMicro = timeStampMicro,
                deviceStateProvider = deviceStateProvider
            )
        )?.let {
            UiTraceUtils.logTraceFinished(
                logger = logger,
                traceName = traceName,
                traceModel = it
            )
        }
    }


    /**
     * Starts a trace keyed by the raw screen name, unlike native traces, which append the activity
     * hash; the activity only supplies device state for the model. Nothing is started when the
     * current activity is null or hidden.
     */
    private fun startCurrentScreenTrace(
        screenName: String,
        timeStampMicro: Long,
        previousTimeStampMicro: Long
    ) {
        (trackingDelegate.currentActivity ?: run {
            logger.e("Can not trace the current screen because Activity is null")
            null
        })?.takeIf { activity ->
            !activity.isHidden()
        }?.let { activity ->
            repo.startTrace(
                traceKey = screenName,
                initModel = createTraceModel(
                    activity = activity,
                    timeStampMicro = timeStampMicro,
                    previousTimeStampMicro = previousTimeStampMicro,
                    screenName = screenName
                )
            )

            UiTraceUtils.logTraceStarted(logger, screenName)
        }
    }

    /**
     * timeStampMicro takes the previous timestamp, while the start and main-thread stamps both
     * take the change time. The screen name doubles as the page title, and the trace is flagged as
     * non-native.
     */
    private fun createTraceModel(
        activity: Activity,
        timeStampMicro: Long,
        previousTimeStampMicro: Long,
        screenName: String
    ) = UiTraceInitModel(
        timeStampMicro = previousTimeStampMicro,
        startTimeStampMicro = timeStampMicro,
        mainThreadTimeStampMicro = timeStampMicro,
        batteryLevel = deviceStateProvider.getBatteryLevel(activity),
        powerSaveMode = deviceStateProvider.isPowerSaveMode(activity),
        deviceOrientation = deviceStateProvider.getScreenOrientation(activity),
        screenName = screenName,
        pageTitle = screenName,
        isNativeUiTrace = false
    )

    /**
     * Tracing enablement is read on every call, so a configuration change takes effect on the next
     * event.
     */
    private fun String.shouldTrace() =
        !isBlank() && configurationProvider.isTracingEnabled


    override fun unregister() {
        runCatching {
            SessionObservers.removeObserver(this)
        }.onFailure {
            logger.logError("error while unregistering cp ui trace handler as SessionObserver", it)
        }
    }

    /**
     * Registration runs on the calling thread rather than the executor, and a failure is only
     * logged.
     */
    override fun register() {
        runCatching {
            SessionObservers.addObserver(this)
        }.onFailure {
            logger.logError("error while registering cp ui trace handler as SessionObserver", it)
        }
    }
}
