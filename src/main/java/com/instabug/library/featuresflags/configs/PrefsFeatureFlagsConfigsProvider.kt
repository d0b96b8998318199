package com.instabug.library.featuresflags.configs

import com.instabug.library.internal.sharedpreferences.corePref
import org.json.JSONObject

/** The feature flags mode and store limit from the features response, kept in the core preferences. */
internal class PrefsFeatureFlagsConfigsProvider : FeatureFlagsConfigsProvider, FeatureFlagsConfigListener {

    /**
     * Kept in the core preferences, so the values outlive the process until the next response.
     */
    override var mode: Int by corePref(KEY_MODE, DEFAULT_MODE)
    override var storeLimit: Int by corePref(KEY_STORE_LIMIT, DEFAULT_STORE_LIMIT)

    /** Without a `feature_flags` object both go back to their defaults. */
    override fun applyFeatures(featuresResponse: JSONObject) {
        val config = featuresResponse.optJSONObject(FEATURE_FLAGS_KEY)
        // A missing or non-numeric value falls back to the default. E.g.
        // {"feature_flags":{"mode":0}} sets mode 0 and limit 200.
        mode = config?.optInt(MODE_KEY, DEFAULT_MODE) ?: DEFAULT_MODE
        storeLimit = config?.optInt(LIMIT_KEY, DEFAULT_STORE_LIMIT) ?: DEFAULT_STORE_LIMIT
    }

    private companion object {
        const val FEATURE_FLAGS_KEY = "feature_flags"
        const val MODE_KEY = "mode"
        const val LIMIT_KEY = "limit"
        const val KEY_MODE = "key_feature_flags_mode"
        const val KEY_STORE_LIMIT = "key_feature_flags_store_limit"
        /**
         * 1 by default; 0 disables feature flags.
         */
        const val DEFAULT_MODE = 1
        const val DEFAULT_STORE_LIMIT = 200
    }
}
