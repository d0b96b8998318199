package com.instabug.apm.uitrace.util

import android.app.Activity
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.uitrace.model.UiTraceUpdateParams
import com.instabug.apm.util.device.DeviceStateProvider2
import java.util.Locale
import java.util.concurrent.TimeUnit

internal object UiTraceUtils {
    /**
     * What ends a trace at [timeStampMicro]; the repository names it after the trace it ends. The
     * battery and power-save state during the trace reach the trace through its power listeners.
     */
    @Suppress("UNUSED_PARAMETER")
    fun buildEndModel(
        activity: Activity,
        timeStampMicro: Long,
        deviceStateProvider: DeviceStateProvider2
    ): UiTraceUpdateParams = UiTraceUpdateParams(flag = 0, extraFlag = 0, endTime = timeStampMicro, name = "")

    fun logTraceStarted(logger: InternalLogger, screenName: String) =
        logger.i("Started Auto UI Trace for screen with name \"$screenName\".")

    /**
     * duration is in microseconds; e.g. 1_234_567 µs prints "1.235 seconds". Locale.US keeps the
     * dot as the decimal separator.
     */
    fun logTraceFinished(logger: InternalLogger, traceName: String, traceModel: UiTraceCacheModel) =
        logger.i(
            "Ended Auto UI Trace for screen with name \"$traceName\".\nTotal duration: " +
                String.format(Locale.US, "%.3f", traceModel.duration / TimeUnit.SECONDS.toMicros(1).toDouble()) + " seconds"
        )
}
