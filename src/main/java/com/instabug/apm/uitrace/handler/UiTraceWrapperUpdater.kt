package com.instabug.apm.uitrace.handler

import android.os.Build.VERSION_CODES
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.model.UiTraceInitModel
import com.instabug.apm.uitrace.model.UiTraceUpdateParams
import com.instabug.apm.uitrace.uihangs.UiHangsHandler
import com.instabug.apm.util.powermanagement.BatteryLevelChangeBroadcast
import com.instabug.apm.util.powermanagement.PowerSaveModeBroadcast
import com.instabug.apm.util.powermanagement.PowerStateChange
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager
import com.instabug.library.BuildFieldsProvider

/**
 * Manages UI trace wrappers.
 *
 * Handles initialization, completion, and metric updates of UI traces.
 */
internal class UiTraceWrapperUpdater(
    private val batteryLevelChangeBroadcastProvider: DependencyProvider<BatteryLevelChangeBroadcast?>,
    private val powerSaveModeBroadcastProvider: DependencyProvider<PowerSaveModeBroadcast?>,
    private val webViewTraceManagerProvider: DependencyProvider<WebViewTraceManager?>,
    private val sessionHandler: SessionHandler
) : UiTraceUpdater {

    override fun finishUiTrace(wrapper: UiTraceWrapper) {
        wrapper.apply {
            // unregister Broadcast Receivers for Power
            unregisterPowerListeners(powerStateChange)
            // Reset UiHangs variables
            resetUiHangs(uiHangsHandler)
            wrapper.webViewTraceHandler?.let {
                webViewTraceManagerProvider.invoke()?.removeListener(it)
            }

        }
    }

    override fun updateUiTrace(
        wrapper: UiTraceWrapper,
        params: UiTraceUpdateParams
    ) {
        // Update values are copied before the web view handler completes and before listeners and
        // hang tracking are torn down.
        applyUpdateParams(wrapper, params)
        wrapper.webViewTraceHandler?.complete()
        finishUiTrace(wrapper)
    }


    override fun initUiTrace(
        wrapper: UiTraceWrapper,
        initModel: UiTraceInitModel
    ) {
        wrapper.apply {
            // Register Broadcast Receivers for Power
            registerPowerListeners(powerStateChange)
            // Reset UiHangs variables
            uiHangsHandler.reset()
            cacheModel.apply {
                setStartTime(initModel.mainThreadTimeStampMicro)
                setStartTimeStampMicro(initModel.startTimeStampMicro)
                setSessionId(sessionHandler.currentSession?.id)


                setName(initModel.screenName)
                setTitle(initModel.pageTitle)
                setBatteryLevel(initModel.batteryLevel)
                setPowerSaveMode(initModel.powerSaveMode)
                setOrientation(initModel.deviceOrientation)
            }
        }
    }


    /**
     * copies update values to [uiTraceWrapper]
     * @param uiTraceWrapper to update
     * @param uiTraceUpdateParams used to update UiTraceWrapper
     */
    private fun applyUpdateParams(
        uiTraceWrapper: UiTraceWrapper,
        uiTraceUpdateParams: UiTraceUpdateParams
    ) {
        uiTraceWrapper.run {
            cacheModel.apply {
                setFlag(uiTraceUpdateParams.flag)
                // The duration is the end time minus the start time, e.g. 5_000 - 2_000 = 3_000.
                setDuration(uiTraceUpdateParams.endTime - startTime)

                // A null name is compared as an empty string, so an empty update name on an
                // unnamed trace triggers no call to setName.
                val name = name ?: ""
                if (name != uiTraceUpdateParams.name) {
                    setName(uiTraceUpdateParams.name)
                }

                // The extra flag is applied after the main flag, so it wins if both write the same
                // state.
                setFlag(uiTraceUpdateParams.extraFlag)
                setHangsDuration(uiHangsHandler.hangsDuration)
            }
        }
    }

    /**
     * Resets UI hangs handler variables.
     *
     * @param uiHangsHandler The UI hangs handler to reset.
     */
    private fun resetUiHangs(uiHangsHandler: UiHangsHandler) {
        uiHangsHandler.stop()
        uiHangsHandler.clear()
    }

    /**
     * Registers power listeners.
     *
     * @param powerStateChange The power state change object.
     */
    private fun registerPowerListeners(powerStateChange: PowerStateChange) {
        // Register Broadcast Receiver for Battery notifications
        batteryLevelChangeBroadcastProvider.invoke()?.register(powerStateChange)

        // Power save mode broadcasts are only used from API 21 (Lollipop) on; older devices get
        // only battery level updates.
        if (isApi21OrAbove()) {
            // Register Broadcast Receiver for Power Save Mode notifications
            powerSaveModeBroadcastProvider.invoke()?.register(powerStateChange)
        }
    }


    /**
     * Unregisters power listeners.
     *
     * @param powerStateChange The power state change object.
     */
    private fun unregisterPowerListeners(powerStateChange: PowerStateChange?) {
        batteryLevelChangeBroadcastProvider.invoke()?.unregister(powerStateChange)

        if (isApi21OrAbove()) {
            powerSaveModeBroadcastProvider.invoke()?.unregister(powerStateChange)
        }
    }

    private fun isApi21OrAbove(): Boolean =
        BuildFieldsProvider.provideBuildVersion() >= VERSION_CODES.LOLLIPOP

}
