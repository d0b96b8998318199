/*
 * Reads state from an activity on each call and caches nothing. Calling registerReceiver with a
 * null receiver returns the sticky battery intent without registering anything.
 */
package com.instabug.apm.util.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.PowerManager
import com.instabug.apm.util.powermanagement.batteryLevelPercent

/** The device state a UI trace records. */
internal class DeviceStateProvider2 {
    /** Percent, or -1 when unknown. */
    fun getBatteryLevel(activity: Activity): Int =
        activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)).batteryLevelPercent()

    /**
     * Returns false when the power service is absent or is not a PowerManager.
     */
    fun isPowerSaveMode(activity: Activity): Boolean =
        (activity.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode == true

    /**
     * Any value other than landscape, undefined included, gives portrait.
     */
    fun getScreenOrientation(activity: Activity): String =
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
}
