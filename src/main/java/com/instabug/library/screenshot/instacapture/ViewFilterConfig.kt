/*
 * Sets the view types to mask and lists the view filters.
 */
package com.instabug.library.screenshot.instacapture

internal interface ViewFilterConfig {

    fun setViewTypes(vararg types: Int)

    fun getViewFilters(): List<ViewFilter>
}
