package com.instabug.library.util.memory

import android.app.ActivityManager
import android.content.Context

object MemoryUtils {
    /** Whether the system considers itself low on memory right now. */
    @JvmStatic
    fun isLowMemory(context: Context): Boolean {
        // Without the service, this reports not low.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // A snapshot taken at this call.
        return ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }.lowMemory
    }
}
