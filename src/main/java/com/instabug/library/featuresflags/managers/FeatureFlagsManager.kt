/*
 * Caches feature flags in FeatureFlagsCache, queuing every read and write on the injected
 * OrderedExecutorService under one shared tag. Public methods only queue work. The private helpers
 * run on the executor and check configsProvider.mode there, so a mode of 0 turns an operation into
 * a log line when it runs, not when it was queued. Writes return at once. fetchCachedFlags waits
 * for its own task's result. Saved flags are trimmed, validated, inserted and then cut to
 * configsProvider.storeLimit.
 */
package com.instabug.library.featuresflags.managers

import com.instabug.library.featuresflags.caching.FeatureFlagsCache
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsProvider
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.util.extenstions.log
import com.instabug.library.util.threading.OrderedExecutorService

internal class FeatureFlagsManager(
    private val configsProvider: FeatureFlagsConfigsProvider,
    private val featuresFlagDBManager: FeatureFlagsCache,
    private val executor: OrderedExecutorService,
) : FeatureFlagsService {

    override fun fetchCachedFlags(filterByBugId: Float): List<IBGFeatureFlag>? {
        // get() blocks the calling thread until the queued fetch finishes; the result is null when
        // the mode is 0.
        return executor.submit(FF_EXECUTOR_TAG) {
            if (configsProvider.mode != FFLAGS_MODE_COMPLETELY_DISABLE) {
                featuresFlagDBManager.fetch(filterByBugId)
            } else {
                log(MSG_FF_DISABLED_BY_MODE)
                null
            }
        }.get()
    }

    override fun trimFeatureFlags() {
        executor.execute(FF_EXECUTOR_TAG) {
            trimCache()
        }
    }

    override fun clearFeatureFlags() {
        executor.execute(FF_EXECUTOR_TAG) {
            clearCache()
        }
    }

    override fun saveFeatureFlags(vararg ibgFeatureFlags: IBGFeatureFlag) {
        executor.execute(FF_EXECUTOR_TAG) {
            insertFeatureFlags(ibgFeatureFlags)
        }
    }

    override fun saveFeatureFlagKeys(vararg featuresFlags: String) {
        executor.execute(FF_EXECUTOR_TAG) {
            insertFeatureFlagKeys(featuresFlags)
        }
    }

    private fun clearCache() {
        if (configsProvider.mode != FFLAGS_MODE_COMPLETELY_DISABLE) {
            featuresFlagDBManager.deleteAll()
        } else {
            log(MSG_FF_DISABLED_BY_MODE)
        }
    }

    private fun trimCache() {
        if (configsProvider.mode != FFLAGS_MODE_COMPLETELY_DISABLE) {
            featuresFlagDBManager.trimToLimit(configsProvider.storeLimit)
        } else {
            log(MSG_FF_DISABLED_BY_MODE)
        }
    }

    private fun insertFeatureFlags(ibgFeatureFlags: Array<out IBGFeatureFlag>) {
        if (configsProvider.mode != FFLAGS_MODE_COMPLETELY_DISABLE) {
            // toSet drops flags that are equal as a whole; if every flag is rejected the list
            // becomes null and nothing is inserted or trimmed.
            val validatedFlags = ibgFeatureFlags
                .toSet()
                .mapNotNull { currentFlag ->
                    val errorMessage: String? = when {
                        // Lengths are measured after trimming and a null value counts as 0, so a
                        // 72-character key with one leading and one trailing space trims to 70 and
                        // passes, while 71 trimmed characters is rejected; this check runs before
                        // the empty-key check.
                        currentFlag.key.trim().length > FFLAGS_CHAR_LIMITS ||
                            (currentFlag.value?.trim()?.length ?: 0) > FFLAGS_CHAR_LIMITS -> {
                            MSG_FFTOO_LONG_FORMAT.format(currentFlag.key)
                        }
                        currentFlag.key.trim().isEmpty() -> {
                            MSG_FFEMPTY_KEY
                        }

                        else -> {
                            // Accepted flags are stored in trimmed form, and a null value stays
                            // null.
                            return@mapNotNull currentFlag.copy(
                                key = currentFlag.key.trim(),
                                value = currentFlag.value?.trim(),
                            )
                        }
                    }
                    errorMessage?.let(::log)
                    null
                }
                .takeIf { it.isNotEmpty() }

            validatedFlags?.let {
                featuresFlagDBManager.insert(*it.toTypedArray())
                // storeLimit is read from configsProvider at this point, so a changed limit
                // applies from the next save on.
                featuresFlagDBManager.trimToLimit(configsProvider.storeLimit)
            }
        } else {
            log(MSG_FF_DISABLED_BY_MODE)
        }
    }

    private fun insertFeatureFlagKeys(featuresFlags: Array<out String>) {
        if (configsProvider.mode != FFLAGS_MODE_COMPLETELY_DISABLE) {
            // Keys are only trimmed here: there is no length, emptiness or duplicate check, and no
            // trim to storeLimit follows.
            val trimmedFlags = featuresFlags.map { it.trim() }
            featuresFlagDBManager.insertKeys(trimmedFlags)
        } else {
            log(MSG_FF_DISABLED_BY_MODE)
        }
    }

    companion object {
        private const val FF_EXECUTOR_TAG = "ff_executor"
        /**
         * This mode value skips every cache operation; any other value lets them run.
         */
        private const val FFLAGS_MODE_COMPLETELY_DISABLE = 0
        private const val FFLAGS_CHAR_LIMITS = 70
        private const val MSG_FFTOO_LONG_FORMAT =
            "Feature Flag %1s wasn’t added. Max allowed key/value characters limit is 70 characters."
        private const val MSG_FFEMPTY_KEY =
            "Feature Flag with empty key wasn’t added."
        private const val MSG_FF_DISABLED_BY_MODE =
            "Feature flags mode is disabled from BE"
    }
}
