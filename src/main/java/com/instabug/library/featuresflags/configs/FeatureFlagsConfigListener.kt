package com.instabug.library.featuresflags.configs

import org.json.JSONObject

/** Applies the flags of the features response. */
interface FeatureFlagsConfigListener {
    /**
     * Called with each features response the backend sends.
     */
    fun applyFeatures(featuresResponse: JSONObject)
}
