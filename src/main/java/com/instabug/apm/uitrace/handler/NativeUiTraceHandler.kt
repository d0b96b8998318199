/*
 * Records UI traces for native activities from their lifecycle callbacks, posting each step to the
 * executor and wrapping it so that failures are only logged. A trace is keyed by the activity's
 * screen name plus its hashCode, so two live instances of the same screen keep separate traces.
 * Over one activity's life, the repository gets preStartTrace on pre-create and stopTrace on
 * create, both with the previous timestamp. It then gets startTrace with a full init model on
 * resume and endTrace on pause. Hidden activities and disabled tracing skip every step, and a new
 * session clears the running session's traces.
 */
package com.instabug.apm.uitrace.handler

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.handler.session.SessionObserver
import com.instabug.apm.handler.session.SessionObservers
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.model.UiTraceInitModel
import com.instabug.apm.uitrace.repo.UiTraceRepository
import com.instabug.apm.uitrace.util.UiTraceNameUtils
import com.instabug.apm.uitrace.util.UiTraceUtils
import com.instabug.apm.util.device.DeviceStateProvider2
import com.instabug.apm.util.logError
import com.instabug.apm.util.view.isHidden
import com.instabug.library.model.common.Session
import java.util.concurrent.Executor

internal class NativeUiTraceHandler(
    private val executor: Executor,
    private val repo: UiTraceRepository,
    private val configurationProvider: ApmConfigurationProvider,
    private val logger: InternalLogger,
    private val deviceStateProvider: DeviceStateProvider2
) : ActivityCallbacks, SessionObserver {

    override fun onActivityCreated(
        activity: Activity,
        bundle: Bundle?,
        timeMetric: EventTimeMetricCapture,
        previousTimeStampMicro: Long
    ) {
        executor.execute {
            runCatching {
                if (activity.shouldTrace()) {
                    // add trace span end timestamp
                    val screenName = activity.buildScreenName()
                    // Marks the end of the creation span at previousTimeStampMicro. It pairs with
                    // the preStartTrace from onActivityPreCreated through the same key, which
                    // matches only when the same activity instance is passed.
                    repo.stopTrace(screenName, previousTimeStampMicro)
                }
            }.onFailure { th ->
                logger.logError(
                    "error while handling ui trace for ${UiTraceNameUtils.getScreenName(activity)} at onActivityCreated",
                    th
                )

            }
        }
    }

    override fun onActivityPreCreated(
        activity: Activity,
        bundle: Bundle?,
        timeMetric: EventTimeMetricCapture,
        previousTimeStampMicro: Long
    ) {
        executor.execute {
            runCatching {
                if (activity.shouldTrace()) {
                    //add trace span start timestamp
                    val screenName = activity.buildScreenName()
                    // Marks the start of the creation span, so together with onActivityCreated it
                    // brackets the time between pre-create and create.
                    repo.preStartTrace(screenName, previousTimeStampMicro)
                }

            }.onFailure { th ->
                logger.logError(
                    "error while handling ui trace for ${UiTraceNameUtils.getScreenName(activity)} at onActivityPreCreated",
                    th
                )
            }
        }

    }

    override fun onActivityResumed(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        previousTimeStampMicro: Long
    ) {
        executor.execute {
            runCatching {
                if (activity.shouldTrace()) {
                    // Runs on every resume, so an activity resumed again after a pause starts
                    // another trace under the same key.
                    repo.startTrace(
                        traceKey = activity.buildScreenName(),
                        initModel = buildTraceModel(
                            startTime = previousTimeStampMicro,
                            timeMetric = timeMetric,
                            activity = activity,
                        )
                    )
                    // The log uses the bare screen name, without the hash suffix that forms the
                    // repository key.
                    UiTraceUtils.logTraceStarted(logger, UiTraceNameUtils.getScreenName(activity))
                }
            }.onFailure { th ->
                logger.logError(
                    "error while handling ui trace for ${UiTraceNameUtils.getScreenName(activity)} at onActivityResumed",
                    th
                )
            }
        }
    }

    override fun onActivityPaused(
        activity: Activity,
        timeMetric: EventTimeMetricCapture
    ) {
        executor.execute {
            runCatching {
                if (activity.shouldTrace()) {
                    // The end model uses getMicroTime, the same clock as the
                    // mainThreadTimeStampMicro recorded at resume. A null result means the
                    // repository returned no ended trace, and nothing is logged.
                    repo.endTrace(
                        traceKey = activity.buildScreenName(),
                        endModel = UiTraceUtils.buildEndModel(
                            activity = activity,
                            timeStampMicro = timeMetric.getMicroTime(),
                            deviceStateProvider = deviceStateProvider
                        )
                    )?.let {
                        UiTraceUtils.logTraceFinished(
                            logger = logger,
                            traceName = UiTraceNameUtils.getScreenName(activity),
                            traceModel = it
                        )
                    }
                }
            }.onFailure { th ->
                logger.logError("error while handling ui trace for ${UiTraceNameUtils.getScreenName(activity)} at onActivityPaused", th)
            }
        }
    }

    override fun onNewSessionStarted(runningSession: Session, session: Session?) {
        executor.execute {
            runCatching {
                if (configurationProvider.isTracingEnabled) {
                    // Only traces of the running session's id are cleared, and only while tracing
                    // is enabled.
                    repo.clearSessionTraces(runningSession.id)
                }
            }.onFailure { th ->
                logger.logError("error while handling native ui traces on new session start", th)
            }
        }
    }

    private fun buildTraceModel(
        startTime: Long,
        timeMetric: EventTimeMetricCapture,
        activity: Activity,
    ): UiTraceInitModel {
        // Two readings come from the same capture: getMicroTime feeds the main-thread stamp and
        // getTimeStampMicro feeds the start stamp. timeStampMicro holds the caller's previous
        // timestamp.
        val mainThreadTimeStampMicro = timeMetric.getMicroTime()
        val startTimeStampMicro = timeMetric.getTimeStampMicro()
        // The screenName stored here has no hash suffix, and a null activity title becomes an
        // empty page title.
        return UiTraceInitModel(
            timeStampMicro = startTime,
            startTimeStampMicro = startTimeStampMicro, // the start time
            mainThreadTimeStampMicro = mainThreadTimeStampMicro,
            batteryLevel = deviceStateProvider.getBatteryLevel(activity),
            powerSaveMode = deviceStateProvider.isPowerSaveMode(activity),
            deviceOrientation = deviceStateProvider.getScreenOrientation(activity),
            screenName = UiTraceNameUtils.getScreenName(activity),
            pageTitle = activity.title?.toString().orEmpty(),
            isNativeUiTrace = true
        )
    }

    /**
     * Checked on every callback, so hidden activities never reach the repository and disabling
     * tracing stops new repository calls from the next event on.
     */
    private fun Activity.shouldTrace() =
        !isHidden() && configurationProvider.isTracingEnabled

    /**
     * Example: an activity whose screen name is "MainActivity" and whose hashCode is 12345 gets
     * the key "MainActivity-12345".
     */
    private fun Activity.buildScreenName() =
        UiTraceNameUtils.getScreenName(this) + "-" + hashCode()

    /**
     * Runs synchronously on the caller's thread, and a failure to add the observer is logged, not
     * thrown.
     */
    override fun register() {
        runCatching {
            SessionObservers.addObserver(this)
        }.onFailure {
            logger.logError("error while registering native ui trace handler as SessionObserver", it)
        }
    }

    override fun unregister() {
        runCatching {
            SessionObservers.removeObserver(this)
        }.onFailure {
            logger.logError("error while unregistering native ui trace handler as SessionObserver", it)
        }
    }
}
