package com.instabug.library.instacapture.screenshot

import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/**
 * A window's root view with its layout params and its bounds on screen; every window other than
 * the activity's own is an overlay (a dialog, a popup).
 */
class RootViewInfo(val view: View, val layoutParams: WindowManager.LayoutParams) {

    /**
     * Computed once at construction, so later moves or resizes aren't seen. E.g. a 1080x600 view
     * at (0, 200) gives Rect(0, 200, 1080, 800).
     */
    val rect: Rect = IntArray(2).also(view::getLocationOnScreen)
        .let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }

    val isOverlayViews: Boolean
        get() = layoutParams.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
}
