/*
 * Wires the UI-trace graph on demand. Its members are lazy, so the first getManager call builds
 * the manager, the composite listener, the repository and the executor, once each. Handlers,
 * broadcasts and web-view sources are passed in as lambdas and are resolved when called, not at
 * wiring time. Compose spans form a separate chain with their own executor.
 */
package com.instabug.apm.uitrace.di

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandlerImpl
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.compose.compose_spans.ComposeSpansCollector
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfigurationHandler
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfigurationImpl
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansCursorParser
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandlerImpl
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansSqliteDao
import com.instabug.apm.compose.compose_spans.model.transform.ComposableNameMapper
import com.instabug.apm.compose.compose_spans.model.transform.ComposeSpansCacheMapper
import com.instabug.apm.compose.compose_spans.model.transform.ComposeSpansContentValuesMapper
import com.instabug.apm.configuration.PersistedPropertyFactory
import com.instabug.apm.configuration.SharedPreferencesPropertyFactory
import com.instabug.apm.di.ApmServiceLocator
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.activitycallbacks.CompositeUiTraceActivityCallbacks
import com.instabug.apm.uitrace.handler.CrossPlatformUiTraceHandler
import com.instabug.apm.uitrace.handler.NativeUiTraceHandler
import com.instabug.apm.uitrace.handler.SessionUiTraceSyncer
import com.instabug.apm.uitrace.handler.UiTraceWrapperUpdater
import com.instabug.apm.uitrace.manager.UiTraceManager
import com.instabug.apm.uitrace.manager.UiTraceManagerImpl
import com.instabug.apm.uitrace.repo.UiTraceRepositoryImpl
import com.instabug.apm.uitrace.uihangs.UiHangsHandlerImpl
import com.instabug.apm.util.device.DeviceStateProvider2
import com.instabug.apm.util.powermanagement.BatteryLevelChangeBroadcast
import com.instabug.apm.util.powermanagement.PowerSaveModeBroadcast
import com.instabug.library.Instabug
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.LimitConstraintApplier
import com.instabug.library.util.nullRetryLazy

/**
 * Builds the UI traces (native and cross-platform), the cross-platform screen loading and the
 * Compose spans. Every UI-trace task runs on one executor, in order.
 */
internal object UiTraceServiceLocator {
    /**
     * The maximum name length given to ComposableNameMapper.
     */
    private const val COMPOSABLE_NAME_MAX_LENGTH = 150

    /**
     * One single-thread executor is shared by the manager and both handler kinds, so their tasks
     * run one at a time in submission order. The repository's unsynchronized maps rely on this.
     */
    private val executor by lazy { ApmServiceLocator.getSingleThreadExecutor("ui-traces") }
    /**
     * These are getters, not lazy values. Each access asks ApmServiceLocator again, while the lazy
     * members keep whichever instance was current when they were built.
     */
    private val logger get() = ApmServiceLocator.getApmLogger()
    private val configurationProvider get() = ApmServiceLocator.getApmConfigurationProvider()
    /**
     * Throws IllegalStateException when the application context is null. The manager gets this
     * value through a lambda, so the check runs on each call, not when the manager is built.
     */
    private val context: Context get() = checkNotNull(Instabug.getApplicationContext()) { "The SDK isn't started" }
    /**
     * One main-looper Handler is shared by every UiHangsHandlerImpl that the repository creates.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val deviceStateProvider by lazy { DeviceStateProvider2() }

    /**
     * Registering inside also ensures the tracking delegate gets the composite exactly once. This
     * happens on whichever of the three getters touches it first.
     */
    private val composite by lazy {
        CompositeUiTraceActivityCallbacks().also {
            InstabugInternalTrackingDelegate.getInstance().addActivityLifecycleCallbacks(it)
        }
    }

    /**
     * This is null while the application context is null. The updater reads this property through
     * a lambda, so it sees whatever the delegate yields at each read.
     */
    private val batteryLevelChangeBroadcast by nullRetryLazy {
        Instabug.getApplicationContext()?.let(::BatteryLevelChangeBroadcast)
    }
    private val powerSaveModeBroadcast by nullRetryLazy {
        Instabug.getApplicationContext()?.let(::PowerSaveModeBroadcast)
    }

    /**
     * The wrapper lambda makes a fresh UiTraceWrapper, with a new cache model and hangs handler,
     * for each started trace. The trailing lambda gets a web-view trace handler for a stored
     * trace's id and registers it on the web-view trace manager before returning it.
     */
    private val repository by lazy {
        UiTraceRepositoryImpl(
            UiTraceWrapperUpdater(
                { batteryLevelChangeBroadcast },
                { powerSaveModeBroadcast },
                { ApmServiceLocator.getWebViewTraceManager() },
                ApmServiceLocator.getSessionHandler()
            ),
            SessionUiTraceSyncer(
                UiTraceCacheHandlerImpl(DatabaseManager.getInstance(), logger),
                ApmServiceLocator.getSessionMetaDataCacheHandler(),
                configurationProvider,
                logger
            ),
            { UiTraceWrapper(UiTraceCacheModel(), UiHangsHandlerImpl(mainHandler)) }
        ) { uiTraceId ->
            ApmServiceLocator.getWebViewTraceHandler(uiTraceId).also(ApmServiceLocator.getWebViewTraceManager()::addListener)
        }
    }

    /**
     * Native and cross-platform handlers are built only when the manager invokes their lambdas.
     */
    private val uiTraceManager by lazy {
        UiTraceManagerImpl(
            composite,
            { NativeUiTraceHandler(executor, repository, configurationProvider, logger, deviceStateProvider) },
            {
                CrossPlatformUiTraceHandler(
                    InstabugInternalTrackingDelegate.getInstance(), executor, configurationProvider, repository, logger,
                    deviceStateProvider
                )
            },
            // No custom UI-trace callbacks exist in the library.
            { null },
            configurationProvider,
            executor,
            repository,
            InstabugInternalTrackingDelegate.getInstance(),
            deviceStateProvider,
            SettingsManager.getInstance(),
            logger,
            { context }
        )
    }

    /**
     * The handler is added to the composite on first access only. It therefore gets lifecycle
     * events from that call on, not from startup.
     */
    private val cpScreenLoadingHandler by lazy {
        ScreenLoadingServiceLocator.createHandler().also { composite.add(it) }
    }

    /**
     * Both property factories share the one APM preferences instance fetched here.
     */
    private val composeConfiguration by lazy {
        val preferences = ApmServiceLocator.getApmPreferences()
        ComposeConfigurationImpl(
            configurationProvider,
            LimitConstraintApplier(),
            SharedPreferencesPropertyFactory(preferences),
            PersistedPropertyFactory(preferences)
        )
    }

    /**
     * Stores spans through a SQLite DAO. One instance serves both getComposeSpansHandler and the
     * collector.
     */
    private val spansHandler by lazy {
        ComposeSpansHandlerImpl(
            ComposeSpansSqliteDao(
                DatabaseManager.getInstance(), ComposeSpansContentValuesMapper(), ComposeSpansCursorParser(), logger
            ),
            ApmServiceLocator.getSessionMetaDataCacheHandler(),
            composeConfiguration,
            logger
        )
    }

    /**
     * Runs on a separate executor named compose-spans, not the ui-traces one.
     */
    private val spansCollector by lazy {
        ComposeSpansCollector(
            spansHandler,
            ComposeSpansCacheMapper(),
            ComposableNameMapper(COMPOSABLE_NAME_MAX_LENGTH, logger),
            ApmServiceLocator.getSessionHandler(),
            ApmServiceLocator.getSingleThreadExecutor("compose-spans")
        )
    }

    /** The one lifecycle listener of the UI-trace features, fed by the library's lifecycle tracking. */
    @JvmStatic
    fun getActivityCallbacks(): CompositeUiTraceActivityCallbacks = composite

    @JvmStatic
    fun getManager(): UiTraceManager = uiTraceManager

    /** The cross-platform screen loading, told of pauses through the activity callbacks. */
    fun getScreenLoadingHandler() = cpScreenLoadingHandler

    /**
     * Returns a new ComposeConfigurationHandler on every call, each built over the one shared
     * configuration.
     */
    fun getComposeConfigurationHandler() = ComposeConfigurationHandler(composeConfiguration)

    fun getComposeSpansHandler() = spansHandler

    fun getComposeSpansCollector() = spansCollector
}
