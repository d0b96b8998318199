package com.instabug.library.diagnostics

import com.instabug.library.util.InstabugSDKLogger

/**
 * Non-fatal errors the SDK hits in its own code: each is logged with its message and level.
 */
object IBGDiagnostics {

    @JvmStatic
    @JvmOverloads
    fun reportNonFatal(throwable: Throwable, message: String, level: Int = 0) {
        // Only logged. Level is 0 by default, from Kotlin and through the Java overload.
        InstabugSDKLogger.e("IBG-Diagnostics", "Non-fatal (level $level): $message", throwable)
    }
}
