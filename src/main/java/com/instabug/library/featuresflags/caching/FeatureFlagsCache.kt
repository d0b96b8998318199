/*
 * Storage for feature flags: read, insert whole flags or bare keys, trim and clear.
 */
package com.instabug.library.featuresflags.caching

import com.instabug.library.featuresflags.model.IBGFeatureFlag

interface FeatureFlagsCache {
    fun fetch(filterByBugId: Float): List<IBGFeatureFlag>?
    fun deleteAll()
    fun trimToLimit(limit: Int)
    fun insert(vararg flags: IBGFeatureFlag)
    fun insertKeys(keys: List<String>)
}
