package com.instabug.library.internal.resolver

import com.instabug.library.featuresflags.configs.FeaturesConfigHandler
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.model.LogLimits
import org.json.JSONObject

/** Keeps the core settings that the features response resolves: the disk logs limits, which turn the writer on or off. */
class FeatureResolver private constructor() : FeaturesConfigHandler {

    /** Null until a features response holds log limits. */
    @Volatile
    var logLimits: LogLimits? = null
        private set

    override fun onFeaturesResponse(featuresResponse: JSONObject) {
        // A response without log limits sets them back to null. The writer is then toggled with
        // level 0, which is off.
        logLimits = featuresResponse.optJSONObject(KEY_LOG_LIMITS)?.run {
            LogLimits(
                optInt(KEY_LOG_LEVEL, 0),
                optLong(KEY_FULL_LOG_SIZE, DEFAULT_FULL_LOG_SIZE),
                optLong(KEY_NEAR_FULL_LOG_SIZE, DEFAULT_NEAR_FULL_LOG_SIZE)
            )
        }
        // This runs on every response, so the writer follows the latest level. Before the SDK has
        // a context there is no manager, and nothing is toggled.
        CoreServiceLocator.diskLogManager?.toggleLogWriter(logLimits?.logLevel ?: 0)
    }

    companion object {
        private const val KEY_LOG_LIMITS = "log_limits"
        private const val KEY_LOG_LEVEL = "log_level"
        private const val KEY_FULL_LOG_SIZE = "full_log_size"
        private const val KEY_NEAR_FULL_LOG_SIZE = "near_full_log_size"
        const val DEFAULT_FULL_LOG_SIZE = 20000L
        const val DEFAULT_NEAR_FULL_LOG_SIZE = 5000L
        private val instance = FeatureResolver()

        @JvmStatic
        fun getInstance(): FeatureResolver = instance
    }
}
