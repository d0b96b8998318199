package com.instabug.library.interactionstracking

import android.graphics.Rect

/**
 * A node of the screen's UI tree, as the masking walks it.
 */
interface IBGUINode {

    /** One of the TYPE_ values, or 0 for any other node. */
    val type: Int

    val childCount: Int

    /**
     * Null when there is no child at index.
     */
    fun getChildAt(index: Int): IBGUINode?

    /** The node's bounds on screen, or null when it is not shown. */
    fun asRect(): Rect?

    /** True for the library's own views and for the views whose id is ignored. */
    fun isIBGComponent(ignoredIds: IntArray): Boolean

    companion object {
        /**
         * The masking reads these values; changing one changes its meaning for every caller.
         */
        const val TYPE_TEXT = 3
        const val TYPE_INPUT = 4
        const val TYPE_MEDIA = 5
    }
}
