package com.instabug.library.instacapture.screenshot

import android.app.Activity
import android.view.View
import android.view.WindowManager

/**
 * Lists the windows the activity shows, in the order they were added (the activity's own window
 * first, then its dialogs and popups), through the framework's window list: those whose token is
 * the activity's, or its window's for popups.
 */
object FieldHelper {

    /**
     * Windows whose root view id is in [ignoredIds] are left out.
     */
    @JvmStatic
    fun getRootViews(activity: Activity, ignoredIds: IntArray?): List<RootViewInfo> {
        // Reflection into a hidden framework class: it throws where the class or its fields are
        // absent or renamed.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        // Copies taken at once. The two lists are parallel: index i in views and params is the
        // same window.
        val views = ArrayList(global.field<List<View>>("mViews"))
        val params = ArrayList(global.field<List<WindowManager.LayoutParams>>("mParams"))
        // The window token matches the activity's window and dialogs, and the decor view's token
        // matches popups. peekDecorView is null before a decor exists; listOfNotNull drops it.
        val tokens = listOfNotNull(activity.window.attributes.token, activity.window.peekDecorView()?.windowToken)
        return views.indices
            .filter { params[it].token in tokens && ignoredIds?.contains(views[it].id) != true }
            .map { RootViewInfo(views[it], params[it]) }
    }

    /**
     * The cast is unchecked; a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
}
