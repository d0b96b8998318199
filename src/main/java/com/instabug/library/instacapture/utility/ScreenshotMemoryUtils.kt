package com.instabug.library.instacapture.utility

import android.app.Activity

/**
 * Free = max − (total − free). E.g. max 256 MB, total 100 MB, free 20 MB give 176 MB.
 */
object ScreenshotMemoryUtils {

    /**
     * The bytes still free on the heap, the most a new bitmap may take.
     */
    @JvmStatic
    fun getMaxMemorySize(@Suppress("UNUSED_PARAMETER") activity: Activity?): Long =
        Runtime.getRuntime().run { maxMemory() - (totalMemory() - freeMemory()) }
}
