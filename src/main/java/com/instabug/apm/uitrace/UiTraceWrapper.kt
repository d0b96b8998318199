package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.uihangs.UiHangsHandler
import com.instabug.apm.util.powermanagement.PowerStateChange
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler

/**
 * An open UI trace with what watches it while it runs; battery and power-save changes seen
 * during the trace go to its cache model.
 */
internal class UiTraceWrapper(
    val cacheModel: UiTraceCacheModel,
    val uiHangsHandler: UiHangsHandler
) {
    /** Set once the trace is stored, as it is told of the trace's id. */
    var webViewTraceHandler: WebViewTraceHandler? = null

    /**
     * One listener per trace, so each event reaches only this trace's model. Each event overwrites
     * the last value, so the model keeps the latest battery level and power-save mode.
     */
    val powerStateChange: PowerStateChange = object : PowerStateChange {
        override fun onBatteryLevelChanged(level: Int) = cacheModel.setBatteryLevel(level)

        override fun onPowerSaveModeChanged(enabled: Boolean) = cacheModel.setPowerSaveMode(enabled)
    }
}
