package com.instabug.library.util

import android.app.Activity
import android.os.Build
import android.util.Pair

object ScreenUtility {

    /**
     * The left and right safe insets of the display cutout, or null without one (or before API 28).
     */
    @JvmStatic
    fun getEdgesCutoutIfApplicable(activity: Activity): Pair<Int, Int>? {
        // The display cutout exists only from API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        // Null also while the decor view isn't attached to a window yet.
        val cutout = activity.window?.decorView?.rootWindowInsets?.displayCutout ?: return null
        // First is the left inset, second the right, in pixels.
        return Pair(cutout.safeInsetLeft, cutout.safeInsetRight)
    }
}
