/*
 * Wires the APM pieces into one process-wide object. Most pieces are lazy properties built on
 * first access, executors are cached by thread name, and a few accessors build a fresh object on
 * each call. start subscribes the session handler to core V3 sessions and launches app flows.
 * onFeaturesResponse pushes the APM JSON into each settings store and then lets the features
 * react. addSessionData lets the sessions sync attach APM flows to a core session's JSON. The
 * application context must exist before the preferences are first read.
 */
package com.instabug.apm.di

import android.content.Context
import android.content.SharedPreferences
import com.instabug.apm.ApmImplementation
import com.instabug.apm.appStateDispacher.AppStateDispatcher
import com.instabug.apm.appflow.AppFlowAppStateListener
import com.instabug.apm.appflow.AppFlowReadinessListener
import com.instabug.apm.appflow.AppFlowSessionJsonMapper
import com.instabug.apm.appflow.AppFlowSessionListener
import com.instabug.apm.appflow.AppFlowSessionTrimmer
import com.instabug.apm.appflow.configuration.AppFlowConfigurationParser
import com.instabug.apm.appflow.configuration.AppFlowConfigurationStore
import com.instabug.apm.appflow.handler.FlowCacheHandlerImpl
import com.instabug.apm.appflow.handler.FlowHandler
import com.instabug.apm.appflow.manager.AppFlowManager
import com.instabug.apm.appflow.manager.AppFlowManagerImpl
import com.instabug.apm.appflow.map.AppFlowCursorParser
import com.instabug.apm.appflow.map.AppFlowJsonMapper
import com.instabug.apm.appflow.map.AppFlowMapper
import com.instabug.apm.appflow.map.FlowAttributeMapper
import com.instabug.apm.appflow.usecases.AddAttributeUseCase
import com.instabug.apm.appflow.usecases.CheckBackgroundDurationUseCase
import com.instabug.apm.appflow.usecases.ClearAppFlowsUseCase
import com.instabug.apm.appflow.usecases.EnableAppFlowUseCase
import com.instabug.apm.appflow.usecases.EndAppFlowsUseCase
import com.instabug.apm.appflow.usecases.EndFlowUseCase
import com.instabug.apm.appflow.usecases.HandleAppStateUseCase
import com.instabug.apm.appflow.usecases.HandleSessionUseCase
import com.instabug.apm.appflow.usecases.LogFlowUseCase
import com.instabug.apm.appflow.validate.AppFlowConfigurationsValidator
import com.instabug.apm.appflow.validate.FlowAttributeSanitizer
import com.instabug.apm.appflow.validate.FlowAttributeValidator
import com.instabug.apm.appflow.validate.FlowNameSanitizer
import com.instabug.apm.appflow.validate.FlowNameValidator
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandlerImpl
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandlerImpl
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.configuration.ApmConfigurationProviderImpl
import com.instabug.apm.configuration.SharedPreferencesPropertyFactory
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.handler.session.SessionHandlerImpl
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandlerImpl
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.networking.mapping.sessions.SessionCacheTrimmer
import com.instabug.apm.networking.mapping.sessions.SessionJsonMapper
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.apm.v3_session_data_readiness.SessionLazyDataProvider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigParser
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfiguration
import com.instabug.apm.webview.webview_trace.flow.CompositeFlow
import com.instabug.apm.webview.webview_trace.flow.IdleTimeoutFlow
import com.instabug.apm.webview.webview_trace.flow.PageStateFlow
import com.instabug.apm.webview.webview_trace.flow.TraceFlow
import com.instabug.apm.webview.webview_trace.handler.TraceState
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventHandlerImpl
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceRepositoryImpl
import com.instabug.apm.webview.webview_trace.handler.WebVitalsReporterFactory
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManagerImpl
import com.instabug.apm.webview.webview_trace.model.TraceModelMapper
import com.instabug.library.Instabug
import com.instabug.library.SpanIDProvider
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.map.Mapper
import com.instabug.library.sessionV3.di.SessionServiceLocator
import com.instabug.library.util.LimitConstraintApplier
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Creates and holds the APM pieces; each is built on first use.
 */
object ApmServiceLocator {
    /**
     * A plain monitor object, handed out by getServiceLocatorLock for code that needs one shared
     * lock.
     */
    private val lock = Any()
    /**
     * One executor per name. ConcurrentMap.getOrPut keeps the first stored instance, so every
     * caller using a name shares a single thread and its task order.
     */
    private val executors = ConcurrentHashMap<String, ExecutorService>()
    private val logger by lazy { InternalLogger() }
    /**
     * Throws IllegalStateException while the application context is null. A lazy whose initializer
     * throws stays unset, so the next access tries again.
     */
    private val preferences by lazy {
        checkNotNull(Instabug.getApplicationContext()) { "APM used before Instabug.start" }
            .getSharedPreferences("instabug_apm", Context.MODE_PRIVATE)
    }
    /**
     * Reads through getApmPreferences, so the settings also need the application context on first
     * use.
     */
    private val configurationProvider by lazy { ApmConfigurationProviderImpl(getApmPreferences()) }
    private val apmImplementation by lazy { ApmImplementation() }
    /**
     * The bus subscription is made once, when the handler is first built. From then on, each V3
     * session started in the foreground starts an APM session. start, appFlowHandler and
     * addSessionData all reach this property.
     */
    private val sessionHandler by lazy {
        SessionHandlerImpl().also { handler ->
            SdkCoreEventBus.subscribe { event ->
                if (event is IBGSdkCoreEvent.V3Session.V3StartedInForeground) handler.onCoreSessionStarted(event.uuid)
            }
        }
    }
    private val sessionMetaDataCacheHandler by lazy { SessionMetaDataCacheHandlerImpl(getDatabaseManager(), logger) }
    /**
     * Built together with the object, not lazily. The same instance serves the app flow manager,
     * getSessionLazyDataProvider and addSessionData's readiness check.
     */
    private val sessionLazyDataProvider = SessionLazyDataProvider()
    /**
     * Runs on apm-executor and subscribes to the event bus once, on first use. The flow use cases
     * read its currentEvent through lambdas, so they see the latest app state at each call.
     */
    private val appStateDispatcher by lazy { AppStateDispatcher(getExecutor()).apply { subscribeToEventBus() } }

    /**
     * App flow settings share the APM preferences file and consult the general APM provider.
     */
    private val appFlowConfigurations by lazy {
        AppFlowConfigurationStore(
            getApmConfigurationProvider(), LimitConstraintApplier(), SharedPreferencesPropertyFactory(getApmPreferences())
        )
    }
    private val appFlowConfigurationParser by lazy { AppFlowConfigurationParser(appFlowConfigurations) }
    private val flowCacheHandler by lazy {
        FlowCacheHandlerImpl(getDatabaseManager(), AppFlowMapper(), FlowAttributeMapper(), AppFlowCursorParser(), logger)
    }
    /**
     * One FlowHandler is shared by the manager, every use case, the readiness listener and the
     * session trimmer, so they all work through the same instance.
     */
    private val appFlowHandler by lazy {
        FlowHandler(flowCacheHandler, getSessionMetaDataCacheHandler(), getSessionHandler(), appFlowConfigurations, logger, SpanIDProvider)
    }
    /**
     * A getter, not a field: each read looks the executor up by name, and always gets the same one
     * once it is stored.
     */
    private val appFlowExecutor get() = getSingleThreadExecutor("app-flows-executor")
    private val appFlowReadinessListener by lazy { AppFlowReadinessListener(appFlowExecutor, appFlowHandler) }
    /**
     * Takes the app state as a lambda, so each check reads the dispatcher's current event rather
     * than the one present at build time.
     */
    private val checkBackgroundDurationUseCase by lazy {
        CheckBackgroundDurationUseCase({ appStateDispatcher.currentEvent }, appFlowHandler)
    }
    /**
     * Reads handler and configurations once, so every use case and listener below shares those
     * instances. The use cases are passed as lambdas, so the manager decides when to build them.
     */
    private val appFlowManager by lazy {
        val handler = appFlowHandler
        val configurations = appFlowConfigurations
        // One validator per public API, each given the name of the API it guards.
        fun configurationsValidator(apiName: String) =
            AppFlowConfigurationsValidator(getApmConfigurationProvider(), configurations, logger, apiName)
        AppFlowManagerImpl(
            {
                // The start, end and attribute use cases each pair a validator with a sanitizer
                // and share the background-duration check. Only starting reads the current app
                // state.
                LogFlowUseCase(
                    handler, logger, configurationsValidator("APM.startFlow()"), FlowNameValidator(logger),
                    FlowNameSanitizer(logger), { appStateDispatcher.currentEvent }, checkBackgroundDurationUseCase
                )
            },
            {
                EndFlowUseCase(
                    handler, logger, configurationsValidator("APM.endFlow()"), FlowNameValidator(logger),
                    FlowNameSanitizer(logger), checkBackgroundDurationUseCase
                )
            },
            {
                AddAttributeUseCase(
                    handler, logger, configurationsValidator("APM.setFlowAttribute()"), FlowAttributeValidator(logger),
                    FlowAttributeSanitizer(), configurations, checkBackgroundDurationUseCase
                )
            },
            { ClearAppFlowsUseCase(handler) },
            { EndAppFlowsUseCase(handler) },
            configurations,
            AppFlowSessionListener(
                { appFlowExecutor },
                { HandleSessionUseCase(handler, configurations, appFlowReadinessListener) { SessionServiceLocator.v3SyncJob.start() } }
            ),
            {
                AppFlowAppStateListener(
                    { HandleAppStateUseCase(handler, configurations) },
                    { EnableAppFlowUseCase(handler, configurations) },
                    appFlowExecutor
                )
            },
            appStateDispatcher,
            { appFlowReadinessListener },
            sessionLazyDataProvider,
            { appFlowExecutor }
        )
    }

    private val webViewConfigurations by lazy {
        WebViewTraceConfiguration(
            getApmConfigurationProvider(), LimitConstraintApplier(), SharedPreferencesPropertyFactory(getApmPreferences())
        )
    }
    private val webViewConfigParser by lazy { WebViewTraceConfigParser(webViewConfigurations) }

    /** The WebView traces' one thread: the switch, the listeners, the traces and their storage. */
    private val webViewExecutor get() = getSingleThreadExecutor("apm-webview-executor")
    /**
     * Built from the database manager and the WebView settings; the repository and the manager
     * share this one instance.
     */
    private val webViewEventHandler by lazy { WebViewTraceEventHandlerImpl(getDatabaseManager(), webViewConfigurations) }
    /**
     * Each trace gets a fresh TraceState from the lambda, with its own flows, so no flow state
     * carries over between traces. The HashMap starts empty.
     */
    private val webViewRepository by lazy {
        val configurations = webViewConfigurations
        WebViewTraceRepositoryImpl(
            configurations, webViewEventHandler,
            { TraceState(CompositeFlow(listOf(TraceFlow(), IdleTimeoutFlow(configurations), PageStateFlow())), configurations) },
            TraceModelMapper(), HashMap()
        )
    }
    private val webVitalsReporterFactory by lazy { WebVitalsReporterFactory(webViewRepository, webViewExecutor) }
    /**
     * The event handler and logger come through lambdas, read when the manager needs them.
     */
    private val webViewManager by lazy {
        WebViewTraceManagerImpl(
            webViewConfigurations, getApmConfigurationProvider(), { webViewEventHandler }, { logger }, webViewExecutor
        )
    }

    @JvmStatic
    internal fun getWebViewTraceManager(): WebViewTraceManager = webViewManager

    /** A new handler for the WebViews of the UI trace [uiTraceId]. */
    @JvmStatic
    internal fun getWebViewTraceHandler(uiTraceId: Long): WebViewTraceHandler =
        WebViewTraceHandler(uiTraceId, webViewRepository, webVitalsReporterFactory, webViewExecutor)

    /**
     * The library's start: APM sessions follow the core sessions from now on, the flows of earlier
     * launches end, and app flows start or stay off as their settings say.
     */
    @JvmStatic
    fun start() {
        // Called for its side effect: building the handler subscribes it to core sessions before
        // app flows start.
        getSessionHandler()
        appFlowManager.run {
            // onAppLaunch runs before start; start runs again after every features response.
            onAppLaunch()
            start()
        }
    }

    @JvmStatic
    fun getServiceLocatorLock(): Any = lock

    @JvmStatic
    fun getApmLogger(): InternalLogger = logger

    /**
     * The first call reads the context and throws if Instabug has no application context yet.
     */
    @JvmStatic
    fun getApmPreferences(): SharedPreferences = preferences

    @JvmStatic
    fun getApmConfigurationProvider(): ApmConfigurationProvider = configurationProvider

    /**
     * The thread takes the map key as its name. For example, getExecutor's tasks run on a thread
     * named apm-executor.
     */
    @JvmStatic
    fun getSingleThreadExecutor(name: String): ExecutorService =
        executors.getOrPut(name) { Executors.newSingleThreadExecutor { Thread(it, name) } }

    /** The APM executor. */
    @JvmStatic
    fun getExecutor(): ExecutorService = getSingleThreadExecutor("apm-executor")

    @JvmStatic
    internal fun getApmImplementation(): ApmImplementation = apmImplementation

    /**
     * Not cached: each call asks DatabaseManager for its instance.
     */
    @JvmStatic
    fun getDatabaseManager(): DatabaseManager = DatabaseManager.getInstance()

    @JvmStatic
    fun getSessionHandler(): SessionHandler = sessionHandler

    @JvmStatic
    fun getSessionMetaDataCacheHandler(): SessionMetaDataCacheHandler = sessionMetaDataCacheHandler

    private val uiLoadingCacheHandler by lazy {
        UiLoadingMetricCacheHandlerImpl(getDatabaseManager(), logger)
    }

    @JvmStatic
    internal fun getUiLoadingMetricCacheHandler(): UiLoadingMetricCacheHandler =
        uiLoadingCacheHandler

    /**
     * Builds a new handler on each call, unlike the cached cache handler above.
     */
    @JvmStatic
    internal fun getUiLoadingMetricHandler(): UiLoadingMetricHandler =
        UiLoadingMetricHandlerImpl()

    @JvmStatic
    fun getSessionLazyDataProvider(): SessionLazyDataProvider = sessionLazyDataProvider

    @JvmStatic
    fun getAppFlowManager(): AppFlowManager = appFlowManager

    /** What the APM session sync applies to each session before mapping it. */
    @JvmStatic
    internal fun getSessionCacheTrimmers(): List<SessionCacheTrimmer> =
        listOf(AppFlowSessionTrimmer(appFlowHandler, appFlowConfigurations))

    /**
     * Builds new mappers and a new list on each call.
     */
    @JvmStatic
    internal fun getSessionJsonMappers(): List<SessionJsonMapper> = listOf(
        AppFlowSessionJsonMapper(AppFlowJsonMapper(), object : Mapper<List<*>?, JSONArray?> {
            // Null or empty lists map to null rather than an empty array. emptyList() gives null,
            // while listOf(a, b) gives a two-item JSONArray.
            override fun map(from: List<*>?): JSONArray? = from?.takeIf { it.isNotEmpty() }?.let(::JSONArray)
        })
    )

    /**
     * The sessions sync's APM part: adds to a core session's JSON the ended flows of the APM session
     * that started with it. False while that APM session has flows but none ready: the core session
     * then waits for a later run.
     */
    @JvmStatic
    fun addSessionData(coreSession: JSONObject): Boolean {
        // getString throws if the core JSON lacks id. When no APM session started with that core
        // session in this process, true lets the sync proceed without APM data.
        val sessionId = sessionHandler.getSessionId(coreSession.getString("id")) ?: return true
        // Readiness is checked only when flows are stored. With 0 flows the check is skipped; 3
        // flows whose session is not ready give false. getValue throws if the readiness map lacks
        // the id.
        if (flowCacheHandler.getFlowsCount(sessionId) > 0 && !sessionLazyDataProvider.getReadiness(listOf(sessionId)).getValue(sessionId).isReady)
            return false
        // The model starts with only the execution limits; appFlows and executionTraces start
        // null.
        val model = SessionCacheModel(sessionMetaDataCacheHandler.getExecutionLimits(sessionId))
        // Trimmers run before mappers, so the mappers see the model after the limits are applied.
        getSessionCacheTrimmers().forEach { it.applySessionLimits(sessionId, model) }
        getSessionJsonMappers().forEach { it.mapToJson(model, coreSession) }
        return true
    }

    /**
     * Hands the APM part of the features response to the APM settings, then lets app flows act on
     * the new settings.
     */
    @JvmStatic
    fun onFeaturesResponse(response: JSONObject) {
        // Null when the response has no apm object; the settings provider then resets to its
        // defaults.
        val apmConfiguration = response.optJSONObject("apm")
        configurationProvider.parse(apmConfiguration)
        appFlowConfigurationParser.parse(apmConfiguration)
        webViewConfigParser.parse(apmConfiguration)
        // Each step from here runs after all three parsers, so it reads the new settings.
        webViewManager.clearListeners()
        UiTraceServiceLocator.getComposeConfigurationHandler().applyConfiguration(apmConfiguration)
        UiTraceServiceLocator.getManager().onStateChanged()
        appFlowManager.start()
    }
}
