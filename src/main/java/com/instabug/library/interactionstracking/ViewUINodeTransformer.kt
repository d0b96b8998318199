/*
 * Nodes read their view on every call, so type, children and bounds reflect the view as it is when
 * the masking walk asks.
 */
package com.instabug.library.interactionstracking

import android.graphics.Rect
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

/**
 * Turns a View, and lazily its children, into [IBGUINode]s.
 */
object ViewUINodeTransformer {

    fun transform(view: View): IBGUINode = ViewUINode(view)
}

/**
 * The library's own views carry resource ids named with the "instabug_" prefix.
 */
internal fun View.isInstabugView(): Boolean = id != View.NO_ID &&
    runCatching { resources.getResourceEntryName(id).startsWith("instabug_") }.getOrDefault(false)

private class ViewUINode(private val view: View) : IBGUINode {

    // EditText is checked first because it extends TextView, so an input field gets 4, not 3.
    override val type: Int
        get() = when (view) {
            is EditText -> IBGUINode.TYPE_INPUT
            is TextView -> IBGUINode.TYPE_TEXT
            is ImageView, is SurfaceView, is TextureView, is WebView -> IBGUINode.TYPE_MEDIA
            else -> 0
        }

    override val childCount: Int
        get() = (view as? ViewGroup)?.childCount ?: 0

    // Each call wraps the child anew; views that aren't groups give null.
    override fun getChildAt(index: Int): IBGUINode? =
        (view as? ViewGroup)?.getChildAt(index)?.let(::ViewUINode)

    override fun asRect(): Rect? {
        if (!view.isShown) return null
        val location = IntArray(2).also(view::getLocationOnScreen)
        // Example: a 100 by 50 view at (10, 20) on screen gives the rect 10, 20, 110, 70.
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    // The NO_ID check keeps views without an id from matching a -1 in ignoredIds.
    override fun isIBGComponent(ignoredIds: IntArray): Boolean =
        (view.id != View.NO_ID && view.id in ignoredIds) || view.isInstabugView()
}
