package com.instabug.apm.uitrace.util

import android.app.Activity

/**
 * Uses the simple name only, so same-named activities from different packages share one screen
 * name.
 */
internal object UiTraceNameUtils {
    /** The activity's class name, as the screen's name. */
    fun getScreenName(activity: Activity): String = activity.javaClass.simpleName
}
