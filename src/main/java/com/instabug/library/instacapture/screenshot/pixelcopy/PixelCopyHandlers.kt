/*
 * On first use of handler, starts a single background thread named "PixelCopy" and binds one
 * shared Handler to its looper.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy

import android.os.Handler
import android.os.HandlerThread

internal object PixelCopyHandlers {

    private val handlerThread: HandlerThread by lazy {
        HandlerThread("PixelCopy").also {
            it.start()
        }
    }

    @JvmStatic
    val handler: Handler by lazy {
        Handler(handlerThread.looper)
    }
}
