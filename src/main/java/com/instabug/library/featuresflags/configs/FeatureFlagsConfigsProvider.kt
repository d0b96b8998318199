package com.instabug.library.featuresflags.configs

interface FeatureFlagsConfigsProvider {
    /** 0 disables feature flags completely. */
    val mode: Int
    /**
     * The most flags the store keeps.
     */
    val storeLimit: Int
}
