package com.instabug.bug.di

import android.content.Context
import com.instabug.bganr.AnrMigrator
import com.instabug.bganr.BackgroundAnrConfigurations
import com.instabug.bganr.BackgroundAnrMigrator
import com.instabug.bug.cache.BugStore
import com.instabug.bug.proactivereporting.FrustratingExperienceHandler
import com.instabug.bug.proactivereporting.ProactiveReportingManager
import com.instabug.bug.proactivereporting.configs.PROACTIVE_REPORTING_CONFIG_KEY
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigParser
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigStore
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigs
import com.instabug.commons.ExitInfoExtractor
import com.instabug.commons.caching.CrashesCacheDir
import com.instabug.library.ReproScreenshotsCacheDirectory
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject

internal object BugServiceLocator {
    /**
     * Lazy and shared, so every getBugStore caller gets the same store.
     */
    private val store by lazy { BugStore() }

    /** The one handler of frustrating-experience events; their detectors send them here. */
    val frustratingExperienceHandler: FrustratingExperienceHandler by lazy {
        // The provider is the ProactiveReportingConfigStore object, the same one every caller
        // gets.
        ProactiveReportingManager(getProactiveReportingConfigProvider())
    }

    val anrMigrator: AnrMigrator by lazy {
        BackgroundAnrMigrator(
            CrashesCacheDir, ExitInfoExtractor(), ReproScreenshotsCacheDirectory, BackgroundAnrConfigurations
        )
    }

    /** The queue that ANR migrations run on, one after another. */
    const val ANR_MIGRATION_QUEUE = "bg-anr-migration"

    /** Runs the migration of the earlier sessions' ANRs off the main thread. */
    fun startAnrMigration(context: Context) {
        // Posting again queues another migration behind the first instead of running it alongside.
        PoolProvider.postOrderedIOTask(ANR_MIGRATION_QUEUE) { anrMigrator.migrate(context) }
    }

    /** Hands the backend's features response to the bug and ANR config parsers. */
    fun onFeaturesResponse(response: JSONObject) {
        // optJSONObject gives null for a missing or non-object key. BackgroundAnrConfigurations
        // then keeps its stored values.
        ProactiveReportingConfigParser.handle(response.optJSONObject(PROACTIVE_REPORTING_CONFIG_KEY))
        BackgroundAnrConfigurations.handle(response.optJSONObject(BackgroundAnrConfigurations.CONFIG_KEY))
    }

    /**
     * JvmStatic lets Java call it on the class directly.
     */
    @JvmStatic
    fun getProactiveReportingConfigProvider(): ProactiveReportingConfigs = ProactiveReportingConfigStore

    @JvmStatic
    fun getBugStore(): BugStore = store
}
