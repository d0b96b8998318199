/*
 * Holds the view filters built from integer view-type codes, replaced wholesale on each
 * setViewTypes call.
 */
package com.instabug.library.screenshot.instacapture

import com.instabug.library.interactionstracking.IBGUINode

internal object ViewFilterConfigImpl : ViewFilterConfig {

    private var filters: List<ViewFilter> = emptyList()

    override fun setViewTypes(vararg types: Int) {
        // Example: (1, 3, 1) becomes {1, 3}, giving TYPE_TEXT and TYPE_MEDIA filters; (0, 0) or no
        // arguments counts as all-zero and clears the filters; (0, 2) keeps only TYPE_INPUT, since
        // unknown codes map to null.
        val distinctTypes = types.toSet()
                .takeUnless(::isAllZero)
        filters = distinctTypes
                ?.mapNotNull(::toViewType)
                ?.mapNotNull(ViewFilter.Factory::fromViewType)
                ?: emptyList()
    }

    override fun getViewFilters(): List<ViewFilter> {
        return filters
    }

    private fun toViewType(type: Int): Int? {
        return when (type) {
            1 -> IBGUINode.TYPE_TEXT
            2 -> IBGUINode.TYPE_INPUT
            3 -> IBGUINode.TYPE_MEDIA
            else -> null
        }
    }

    private fun isAllZero(viewTypes: Collection<Int>) =
            viewTypes.all { it == 0 }

}
