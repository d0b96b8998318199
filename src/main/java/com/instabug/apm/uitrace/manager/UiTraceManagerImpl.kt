/*
 * Registers UI trace handlers with a composite activity-callbacks registry according to platform
 * and configuration. Native apps get an automatic activity-callbacks handler, while other
 * platforms get a cross-platform handler fed by onUiTraceEvent. A custom-trace handler is
 * registered only on native apps with custom traces enabled. State changes, ending all traces and
 * disabling run on the executor, while init runs on the caller's thread. The two handler fields
 * hold the registered instances, so repeated initialization reuses them and releasing nulls them
 * so a later state change can register fresh ones.
 */
package com.instabug.apm.uitrace.manager

import android.content.Context
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.CompositeUiTraceActivityCallbacks
import com.instabug.apm.uitrace.handler.CrossPlatformUiTraceHandler
import com.instabug.apm.uitrace.repo.UiTraceRepository
import com.instabug.apm.uitrace.util.UiTraceUtils
import com.instabug.apm.util.ApmLogUtils
import com.instabug.apm.util.device.DeviceStateProvider2
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import java.util.concurrent.Executor

internal class UiTraceManagerImpl(
    private val compositeApmUiTraceActivityCallbacks: CompositeUiTraceActivityCallbacks,
    private val nativeAutomaticUiTraceHandlerProvider: DependencyProvider<ActivityCallbacks>,
    private val cpAutomaticUiTraceHandlerProvider: DependencyProvider<CrossPlatformUiTraceHandler>,
    private val customUiTracesHandlerActivityCallbacksProvider: DependencyProvider<ActivityCallbacks?>,
    private val configurationProvider: ApmConfigurationProvider,
    private val executor: Executor,
    private val repo: UiTraceRepository,
    private val internalTrackingDelegate: InstabugInternalTrackingDelegate,
    private val deviceStateProvider: DeviceStateProvider2,
    private val settingsManager: SettingsManager,
    private val logger: InternalLogger,
    private val contextProvider: DependencyProvider<Context>,
) : UiTraceManager {
    /**
     * Native automatic handler; null means it is not registered, which initActivityCallbacks
     * checks before registering.
     */
    private var activityCallbacks: ActivityCallbacks? = null
    /**
     * Cross-platform handler; onUiTraceEvent forwards to it, so screen events are dropped while it
     * is null.
     */
    private var uiTraceHandler: CrossPlatformUiTraceHandler? = null
    override fun onStateChanged() {
        executor.execute { handleStateChanged() }
    }

    override fun endAllUiTraces() {
        // The end time is taken on the calling thread before queuing, so it reflects when the call
        // was made rather than when the executor runs the task.
        val endTime = currentTimestampMicros()
        executor.execute { endAllUiTracesTask(endTime) }
    }

    override fun onUiTraceEvent(screenName: String?, captureTime: Long, previousTimeStampMicro: Long) {
        uiTraceHandler?.onScreenChanged(screenName, captureTime, previousTimeStampMicro)
    }

    override fun init() {
        try {
            // Custom traces need both a native platform and the custom flag, and are checked
            // separately from automatic traces.
            if (isUiTraceFeatureEnabled()) {

                val callback = customUiTracesHandlerActivityCallbacksProvider.invoke()
                callback?.let { registerCallbacks(it) }
            }

            if (configurationProvider.isAutoUiTraceEnabled()) {
                initForPlatform()
            }
        } catch (e: Throwable) {
            // Any failure is logged instead of thrown, so init never breaks the caller.
            ApmLogUtils.logError(logger, "Error while initializing Ui traces feature", e)
        }
    }

    override fun disable() {
        // Disabling tears down on the executor: both handler kinds are unregistered and the
        // stored traces cleared.
        executor.execute { tearDown() }
    }

    private fun handleStateChanged() {
        try {
            applyFeatureState()
            // Runs after the automatic handlers are set up or torn down, registering or
            // unregistering the custom handler from the current flags.
            prepareActivityCallbacks()
        } catch (e: Throwable) {
            ApmLogUtils.logError(logger, "Error while handling UiTrace feature state changed", e)
        }
    }

    private fun endAllUiTracesTask(endTime: Long) {
        try {
            val activity = internalTrackingDelegate.getCurrentActivity()
            // With no current activity, no end model is built and no trace is ended.
            activity?.let {

                val model = UiTraceUtils.buildEndModel(it, endTime, deviceStateProvider)
                repo.endAll(model)
            }

        } catch (e: Throwable) {
            ApmLogUtils.logError(logger, "An error occurred while ending all UiTraces", e)
        }
    }

    private fun flushRepository() {
        // The configuration can ask to skip the flush that follows enabling automatic traces.
        if (!configurationProvider.shouldSkipRepositoryFlush()) repo.flush()
    }

    private fun registerCallbacks(activityCallbacks: ActivityCallbacks): ActivityCallbacks {
        // Registration and the composite entry go together; unregisterCallbacks undoes both in the
        // same order.
        activityCallbacks.register()
        compositeApmUiTraceActivityCallbacks.add(activityCallbacks)
        return activityCallbacks
    }

    private fun unregisterCallbacks(activityCallbacks: ActivityCallbacks): ActivityCallbacks {
        activityCallbacks.unregister()
        compositeApmUiTraceActivityCallbacks.remove(activityCallbacks)
        return activityCallbacks
    }

    private fun isUiTraceFeatureEnabled(): Boolean {
        return (isNativePlatform() && configurationProvider.isCustomUiTraceEnabled())
    }

    // Native platforms report micro time, others the micro timestamp
    private fun currentTimestampMicros(): Long {
        val capture = EventTimeMetricCapture()
        return if (isNativePlatform()) capture.getMicroTime() else capture.getTimeStampMicro()
    }

    private fun isNativePlatform(): Boolean {
        return settingsManager.getEarlyCurrentPlatform(contextProvider.invoke()) == SettingsManager.PLATFORM_NATIVE
    }

    private fun applyFeatureState() {
        if (configurationProvider.isAutoUiTraceEnabled()) {
            initForPlatform()
            flushRepository()
        } else {
            // Teardown releases only the two automatic handlers and clears the repository; the
            // custom handler is left to prepareActivityCallbacks.
            tearDown()
        }
    }

    private fun prepareActivityCallbacks(): ActivityCallbacks? {
        // Returns null when no custom handler is provided, otherwise the handler after it was
        // registered or unregistered.
        val callback = customUiTracesHandlerActivityCallbacksProvider.invoke() ?: return null

        return if (isUiTraceFeatureEnabled()) {
            registerCallbacks(callback)
        } else {
            unregisterCallbacks(callback)
        }
    }


    private fun initUiTraceHandler() {
        if (uiTraceHandler == null) {
            uiTraceHandler =
                cpAutomaticUiTraceHandlerProvider.invoke().also {

                    registerCallbacks(it)

                }
        }
    }

    private fun initActivityCallbacks() {
        if (activityCallbacks == null) {
            activityCallbacks =
                registerCallbacks(nativeAutomaticUiTraceHandlerProvider.invoke())
        }
    }

    private fun initForPlatform() {
        // Only one handler kind is created for the detected platform.
        if (isNativePlatform()) {
            initActivityCallbacks()
        } else {
            initUiTraceHandler()
        }
    }

    private fun tearDown() {

        releaseActivityCallbacks()
        releaseUiTraceHandler()
        // The repository is cleared after both handlers are unregistered.
        repo.clear()
    }

    private fun releaseUiTraceHandler() {

        uiTraceHandler?.let { unregisterCallbacks(it) }
        uiTraceHandler = null
    }

    private fun releaseActivityCallbacks() {
        activityCallbacks?.let { unregisterCallbacks(it) }
        activityCallbacks = null
    }
}
