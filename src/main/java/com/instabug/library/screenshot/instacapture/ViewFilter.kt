package com.instabug.library.screenshot.instacapture

import com.instabug.library.interactionstracking.IBGUINode

/**
 * Tells whether a node must be masked.
 */
fun interface ViewFilter {

    fun matches(node: IBGUINode): Boolean

    companion object Factory {
        /**
         * A filter matching the nodes of the given [IBGUINode.type], or null for a type that has none.
         */
        fun fromViewType(type: Int): ViewFilter? = when (type) {
            // Only text, input and media have filters. The filter matches the node type exactly.
            IBGUINode.TYPE_TEXT, IBGUINode.TYPE_INPUT, IBGUINode.TYPE_MEDIA -> ViewFilter { it.type == type }
            else -> null
        }
    }
}
