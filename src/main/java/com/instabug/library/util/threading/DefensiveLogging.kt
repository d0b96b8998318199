/*
 * Failure reporters for task runners: ordinary errors go to the core log tag, and out-of-memory
 * errors go to diagnostics as non-fatals.
 */
package com.instabug.library.util.threading

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger

internal fun defensiveLog(throwable: Throwable) =
    InstabugSDKLogger.e("IBG-Core", "Error while running a task: ${throwable.message}", throwable)

internal fun reportOOM(error: OutOfMemoryError) =
    IBGDiagnostics.reportNonFatal(error, "OOM while running a task: ${error.message}")
