package com.instabug.library.instacapture

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Holds the activity weakly, so a queued request does not keep a finished activity alive.
 */
internal class ActivityHolder(activity: Activity) {

    private val reference = WeakReference(activity)

    /**
     * Null once the activity was collected; callers must check.
     */
    val activity: Activity?
        get() = reference.get()
}
