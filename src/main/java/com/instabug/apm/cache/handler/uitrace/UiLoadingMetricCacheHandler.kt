/*
 * Stores a screen-loading span as one apm_ui_loading row tied to a UI trace id, with its named
 * timings saved as a JSON object string.
 */
package com.instabug.apm.cache.handler.uitrace

import android.content.ContentValues
import com.instabug.apm.cache.model.ScreenLoadingTrace
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.util.logError
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import org.json.JSONObject

/** The stored screen-loading spans, each linked to its UI trace. */
internal interface UiLoadingMetricCacheHandler {
    fun cacheTrace(trace: ScreenLoadingTrace, uiTraceId: Long)
}

internal class UiLoadingMetricCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger
) : UiLoadingMetricCacheHandler {
    override fun cacheTrace(trace: ScreenLoadingTrace, uiTraceId: Long) {
        // Any failure, including the JSON conversion, is only logged, and the caller gets no
        // result either way.
        runCatching {
            val values = ContentValues().apply {
                put("ui_trace_id", uiTraceId)
                put("start_time", trace.startTime)
                put("duration", trace.duration)
                put("attributes", JSONObject(trace.attributes).toString())
            }
            databaseManager.openDatabase().insert(TABLE, null, values)
        }.onFailure { logger.logError("Screen loading database error", it) }
    }

    companion object {
        const val TABLE = "apm_ui_loading"
    }
}
