package com.instabug.commons

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import java.io.ByteArrayInputStream
import java.io.InputStream

/** One exit info of the app, as the extractor hands it out. */
internal class ReasonableInfo(private val exitInfo: ApplicationExitInfo) {
    val timestamp: Long get() = exitInfo.timestamp
    internal val reason: Int get() = exitInfo.reason
    internal val importance: Int get() = exitInfo.importance
    internal fun openTrace(): InputStream? = exitInfo.traceInputStream

    override fun toString(): String =
        "ReasonableInfo(timestamp=$timestamp, reason=$reason, importance=$importance)"
}

internal class ExitInfoResult(val infos: List<ReasonableInfo>)

internal class ExitInfoExtractor {
    /**
     * The app's exit infos recorded after [sinceMs], ordered from the oldest to the newest.
     */
    fun extract(ctx: Context, sinceMs: Long): ExitInfoResult {
        val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A pid of 0 and a max of 0 ask for every recorded exit of this package. The filter keeps
        // only those strictly after sinceMs.
        val infos = activityManager.getHistoricalProcessExitReasons(ctx.packageName, 0, 0)
            .filter { it.timestamp > sinceMs }
            .sortedBy { it.timestamp }
            .map(::ReasonableInfo)
        return ExitInfoResult(infos)
    }
}

internal fun ReasonableInfo.isValid(): Boolean = reason == ApplicationExitInfo.REASON_ANR

/**
 * Lower importance values are more prominent. Foreground and visible processes count, and
 * background ones do not.
 */
internal fun ReasonableInfo.isProminent(): Boolean =
    importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE

/**
 * Reads the info's trace; a trace that holds the main thread is handed to [block] and counts as
 * valid.
 */
internal fun ReasonableInfo.hasValidTrace(block: (InputStream) -> Unit): Boolean {
    // The trace is read fully into memory, so it can be checked and then replayed to block.
    val trace = openTrace()?.use { it.readBytes() } ?: return false
    // A trace without the quoted main thread name returns false, and block is not called.
    if (!String(trace).contains("\"main\"")) return false
    block(ByteArrayInputStream(trace))
    return true
}
