package com.instabug.library.sessionreplay

import com.instabug.library.Instabug
import com.instabug.library.SessionSyncListener
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.screenshot.analytics.ScreenshotsAnalyticsEventBus
import com.instabug.library.sessionV3.di.SessionServiceLocator
import com.instabug.library.sessionV3.sync.V3SessionSyncResultEventBus
import com.instabug.library.sessionreplay.bitmap.BitmapCompressorImpl
import com.instabug.library.sessionreplay.bitmap.DefaultBitmapScaler
import com.instabug.library.sessionreplay.configurations.ColdLaunchProvider
import com.instabug.library.sessionreplay.configurations.FeatureConfigurations
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigsImpl
import com.instabug.library.sessionreplay.model.SessionLog
import com.instabug.library.sessionreplay.monitoring.SessionAnalyticsFileStore
import com.instabug.library.sessionreplay.monitoring.SessionDataFileStore
import com.instabug.library.sessionreplay.monitoring.SessionMonitor
import com.instabug.library.sessionreplay.monitoring.SessionMonitoringController
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import java.util.concurrent.Executors

/** Builds and joins session replay: settings, stores, files, monitor, upload and the coordinator. */
internal object SessionReplayDependencies {
    // The settings in the core preferences, as key to default.
    val srAvailablePref = "sr_available" to false
    val networkLogsAvailablePref = "sr_network_logs_available" to true
    val networkLogLimitPref = "network_log_char_limit" to 10240
    val ibgLogsAvailablePref = "sr_ibg_logs_available" to true
    val ibgLogsLimitPref = "instabug_log_char_limit" to 500
    val userStepsAvailablePref = "sr_user_steps_available" to true
    val reproScreenshotsAvailablePref = "sr_screenshots_available" to true
    val screenshotsCompressionQualityPref = "sr_screenshots_compression" to 0.25f
    val maxSdkSizePref = "sr_max_sdk_mb" to 50f
    val maxLogsPref = "sr_max_logs" to 500
    val samplingRatePref = "sr_sampling_rate" to 30
    val maxSessionSizePref = "sr_max_session_mb" to 15f
    val maxScreenshotsSizePerSessionPref = "sr_max_session_screenshots_mb" to 2f
    val monitoringAvailablePref = "sr_monitoring_available" to true
    val sessionLinkPrefixPref = "sr_url" to "broken_link"
    val callbackEnabledPref = "sr_callback_enabled" to true

    /** The host's listener for finished sessions. */
    @Volatile
    var syncListener: SessionSyncListener? = null

    val executor get() = PoolProvider.getInstance().orderedExecutor
    val syncResultBus get() = V3SessionSyncResultEventBus
    val syncState: SessionStateObservable = SessionStateListenerRegistry()

    lateinit var featureConfigurations: FeatureConfigurations
        private set
    lateinit var sessionStore: SessionMetadataStore
        private set
    lateinit var spanManager: SessionSpanManager
        private set
    lateinit var capturingProxy: CapturingProxy
        private set
    lateinit var sessionMonitor: SessionMonitor
        private set
    lateinit var logQueue: SessionLogQueue
        private set
    lateinit var logHandler: LogHandler<SessionLog>
        private set
    lateinit var networkJob: SessionReplaySyncJob
        private set
    lateinit var sessionPreparer: SessionPreparer
        private set

    /** The running coordinator; null before the library's start. */
    @Volatile
    var coordinator: SessionReplayCoordinator? = null
        private set
    private val subscriptions = mutableListOf<IBGDisposable>()

    /** Finalizes ended sessions: gzips the logs, zips the screenshots; gives the sessions done. */
    val fileOperation = FileOperation<List<SessionDirectory>, List<SessionDirectory>?> { directories ->
        directories.filter { directory ->
            runCatching {
                compressOperation(directory)
                SessionLogsZipOperation()(directory)
            }.onFailure { sessionMonitor.recordException(it) }.isSuccess
        }
    }

    fun reproConfigurations(configurations: FeatureConfigurations) = object : ReproConfigurationsProvider {
        override val isReproStepsEnabledSDK get() = configurations.isReproStepsEnabledSDK()
        override val isReproScreenShotsEnabledSDK get() = configurations.isReproScreenShotsEnabledSDK()
        override val isReproScreenshotsAvailable get() = configurations.isReproScreenshotsAvailable
        override val isReproScreenshotsEnabled get() = configurations.isReproScreenshotsEnabled()
        override val reproProxyAuthId get() = configurations.getReproProxyAuthId()
    }

    private class ColdLaunchFlag : ColdLaunchProvider {
        @Volatile
        private var coldLaunch = true
        override fun isColdLaunch() = coldLaunch
        override fun setColdLaunch(coldLaunch: Boolean) {
            this.coldLaunch = coldLaunch
        }
    }

    /** The library's start: builds the chain over the app's files and database, and subscribes it to the core's events. */
    @Synchronized
    fun start() {
        val configurations = SessionReplayConfigsImpl().also { featureConfigurations = it }
        sessionStore = SessionMetadataDatabaseStore(IBGDbManager.getInstance())
        val files = SessionSpanManager(SessionsSpanDirectory(requireNotNull(Instabug.getApplicationContext()).filesDir), executor)
        spanManager = files
        capturingProxy = CapturingProxy()
        sessionMonitor = SessionMonitoringController(SessionDataFileStore(files, configurations), reproConfigurations(configurations))
        logQueue = SessionLogQueue(
            files, configurations, capturingProxy, sessionMonitor,
            BitmapCompressorImpl(configurations), DefaultBitmapScaler(),
        )
        logHandler = SessionLogWriterHandler(logQueue)
        networkJob = SessionReplaySyncJob(SessionServiceLocator.networkManager, sessionStore, files, configurations)
        sessionPreparer = SessionReplayUserEvaluatorImpl(
            SessionReplaySyncer(
                SessionServiceLocator.sessionCacheManager,
                CallbackSessionSyncListener(Executors.newCachedThreadPool(), configurations) { syncListener },
                sessionStore,
                files,
                { SessionSpanManager.deleteSessionOperation(it) },
                SessionAnalyticsFileStore(files),
                SessionServiceLocator.v3SyncJob,
            ),
            ColdLaunchFlag(),
            PoolProvider.getInstance(),
        )
        val coordinator = SessionReplayCoordinator(this).also { coordinator = it }
        subscriptions.onEach(IBGDisposable::dispose).clear()
        subscriptions += SdkCoreEventBus.subscribe(coordinator)
        subscriptions += ScreenshotsAnalyticsEventBus.subscribe(sessionMonitor)
    }
}
