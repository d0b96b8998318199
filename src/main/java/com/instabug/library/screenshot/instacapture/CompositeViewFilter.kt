/*
 * Combines filters, deduplicated into a set, and matches a node when any one matches; with no
 * filters nothing matches.
 */
package com.instabug.library.screenshot.instacapture

import com.instabug.library.interactionstracking.IBGUINode

/**
 * Composite [ViewFilter] implementation
 */
class CompositeViewFilter(filters: Collection<ViewFilter>) : ViewFilter {

    private val filters = filters.toSet()

    /**
     * @see ViewFilter.matches
     */
    override fun matches(node: IBGUINode): Boolean = filters.any { it.matches(node) }
}
