/*
 * Reads, saves, trims and clears the cached feature flags, saving full flags or keys alone.
 */
package com.instabug.library.featuresflags.managers

import com.instabug.library.featuresflags.model.IBGFeatureFlag

interface FeatureFlagsService {
    fun fetchCachedFlags(filterByBugId: Float): List<IBGFeatureFlag>?
    fun trimFeatureFlags()
    fun clearFeatureFlags()
    fun saveFeatureFlags(vararg ibgFeatureFlags: IBGFeatureFlag)
    fun saveFeatureFlagKeys(vararg featuresFlags: String)
}
