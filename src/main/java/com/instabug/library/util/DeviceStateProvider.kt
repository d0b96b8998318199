package com.instabug.library.util

import android.content.Context
import android.os.Build

object DeviceStateProvider {
    /** The host app's version as "name (code)", or "Unknown" when the package can't be read. */
    @JvmStatic
    fun getAppVersion(context: Context): String = runCatching {
        // Any failure here, including a missing package, gives "Unknown" instead of throwing.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName} (${info.longVersionCode})"
    }.getOrDefault("Unknown")

    /**
     * The API level number, not the release name.
     */
    @JvmStatic
    fun getOSVersion(): Int = Build.VERSION.SDK_INT
}
