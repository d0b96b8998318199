package com.instabug.library.internal.servicelocator

import android.content.Context
import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.featuresflags.caching.FeatureFlagsDBManager
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigListener
import com.instabug.library.featuresflags.configs.PrefsFeatureFlagsConfigsProvider
import com.instabug.library.featuresflags.managers.FeatureFlagsManager
import com.instabug.library.featuresflags.managers.FeatureFlagsService
import com.instabug.library.interactionstracking.ViewUINodeTransformer
import com.instabug.library.logging.disklogs.DiskLogManager
import com.instabug.library.screenshot.ScreenshotCaptor
import com.instabug.library.screenshot.analytics.CommonAnalyticsCollector
import com.instabug.library.screenshot.analytics.ProductAnalyticsCollector
import com.instabug.library.screenshot.analytics.ScreenshotsAnalyticsEventBus
import com.instabug.library.screenshot.analytics.ScreenshotsAnalyticsHolder
import com.instabug.library.screenshot.instacapture.CompositeViewFilter
import com.instabug.library.screenshot.instacapture.ScreenshotCaptorImpl
import com.instabug.library.screenshot.instacapture.ViewFilter
import com.instabug.library.screenshot.instacapture.ViewFilterConfigImpl
import com.instabug.library.settings.SettingsManager
import com.instabug.library.user.handlepushtoken.PushTokenHandler
import com.instabug.library.util.CoolDownThrottle
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import com.instabug.library.visualusersteps.ScreenStepsCaptor
import com.instabug.library.visualusersteps.VisualUserStepsCaptor
import com.instabug.library.visualusersteps.manual.ManualStepsCaptor
import com.instabug.library.visualusersteps.manual.configuration.ManualStepsFeatureFlagsListener
import com.instabug.library.visualusersteps.manual.configuration.PrefsManualStepsSettings

/**
 * Builds and holds the core's shared pieces. Features add their own members here.
 */
object CoreServiceLocator {

    /**
     * The name of the core preferences file. Changing it leaves values already saved under the old
     * name unread.
     */
    const val CORE_PREFS_NAME = "instabug"

    // corejobs: feature flags, manual steps, disk logs and push token
    private val featureFlagsConfigs by lazy { PrefsFeatureFlagsConfigsProvider() }

    /**
     * The same featureFlagsConfigs instance is this service's configs and one of
     * featureFlagsConfigListeners, so both work on one provider.
     */
    val featureFlagsService: FeatureFlagsService by lazy {
        FeatureFlagsManager(
            featureFlagsConfigs,
            FeatureFlagsDBManager(),
            PoolProvider.getInstance().orderedExecutor
        )
    }

    /**
     * One settings instance is shared by the flag listener and the manual steps captor, so both
     * see the same settings.
     */
    private val manualStepsSettings by lazy { PrefsManualStepsSettings() }

    /** The handlers of the features response's flags, called by FeaturesResponseDispatcher. */
    val featureFlagsConfigListeners: List<FeatureFlagsConfigListener> by lazy {
        // The list is built once, on first use. Members added later won't be in it.
        listOf(featureFlagsConfigs, ManualStepsFeatureFlagsListener(manualStepsSettings))
    }

    /** The visual user steps the manual-screenshot API adds to. */
    internal val visualUserStepsCaptor by lazy { ScreenStepsCaptor() }

    /** The manual-screenshot API's captor: the flag and a one-second throttle gate the steps captor. */
    val manualStepsCaptor: VisualUserStepsCaptor by lazy {
        // A step is passed on only if the settings allow it and the last one was at least 1000 ms
        // ago, e.g. two calls 400 ms apart give one step.
        ManualStepsCaptor(
            visualUserStepsCaptor, manualStepsSettings, CoolDownThrottle(1000)
        )
    }

    /**
     * The manager is paired with the context it was built from. The getter compares by identity
     * and builds a new one when the application context differs.
     */
    private var diskLogs: Pair<Context, DiskLogManager>? = null

    /** The disk logs of the started app's context, or null before the start. */
    val diskLogManager: DiskLogManager?
        @Synchronized get() = Instabug.getApplicationContext()?.let { context ->
            diskLogs?.takeIf { it.first === context }?.second
                ?: DiskLogManager(context).also { diskLogs = context to it }
        }

    internal val pushTokenHandler by lazy { PushTokenHandler() }

    /**
     * MODE_PRIVATE: the file is readable only by this app.
     */
    @JvmStatic
    fun getInstabugSharedPreferences(context: Context, name: String): SharedPreferences? =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The core preferences file, or null before the SDK has an application context. */
    @JvmStatic
    fun getCoreSharedPreferences(): SharedPreferences? =
        Instabug.getApplicationContext()?.let { getInstabugSharedPreferences(it, CORE_PREFS_NAME) }

    /** The ids of the app's views that screenshots never show. */
    @JvmStatic
    fun getIgnoredViewsIds(): IntArray = SettingsManager.getInstance().ignoredViewsIds

    /** The masking filters of the view types set now, joined. */
    @JvmStatic
    fun getComposedViewsFilter(): ViewFilter = CompositeViewFilter(ViewFilterConfigImpl.getViewFilters())

    /**
     * Always returns the same instance.
     */
    @JvmStatic
    fun getUiNodesTransformer(): ViewUINodeTransformer = ViewUINodeTransformer

    /** Masked screenshots of an activity (session replay's capturing goes through it). */
    @JvmStatic
    fun getScreenshotCaptor(): ScreenshotCaptor = ScreenshotCaptorImpl

    /** The screenshots analytics, hearing their bus since the library's start; null before it. */
    @Volatile
    private var screenshotsAnalytics: ScreenshotsAnalyticsHolder? = null

    /**
     * Null until startScreenshotsAnalytics runs.
     */
    @JvmStatic
    fun getScreenshotsAnalyticsHolder(): ScreenshotsAnalyticsHolder? = screenshotsAnalytics

    @JvmStatic
    fun startScreenshotsAnalytics(reproConfigurations: ReproConfigurationsProvider) {
        // The common collector is subscribed before the product collector that wraps it.
        val common = CommonAnalyticsCollector().also { ScreenshotsAnalyticsEventBus.subscribe(it) }
        // Each call subscribes two new collectors and replaces the holder, and nothing here
        // unsubscribes the earlier ones. Call it once per start.
        screenshotsAnalytics = ProductAnalyticsCollector(common, reproConfigurations).also { ScreenshotsAnalyticsEventBus.subscribe(it) }
    }
}
