/*
 * Exposes app flow operations (start, resume, prepare, app launch, and flow start, attribute and
 * end) as tasks posted to the executor from executorProvider, so the use cases and listener
 * registrations run off the caller's thread. On start, the configuration decides whether the
 * session observer, the app state listener and the readiness handler are registered, or are torn
 * down and the disabled use case is run. The readinessHandler and appStateListener fields hold
 * that shared registration state between calls. Each use case is fetched from its provider when
 * its task runs, and a null provider result skips that action.
 */
package com.instabug.apm.appflow.manager

import com.instabug.apm.appStateDispacher.AppStateDispatcher
import com.instabug.apm.appStateDispacher.AppStateListener
import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.usecases.AppFlowUseCase
import com.instabug.apm.common.concurrent.reportError
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.handler.session.SessionObserver
import com.instabug.apm.handler.session.SessionObservers
import com.instabug.apm.model.ApmTimedEvent
import com.instabug.apm.v3_session_data_readiness.ReadinessListener
import com.instabug.apm.v3_session_data_readiness.SessionLazyDataProvider
import com.instabug.apm.v3_session_data_readiness.SessionReadinessListener
import java.util.concurrent.ExecutorService

internal class AppFlowManagerImpl(
    private val startAppFlowUseCaseProvider: DependencyProvider<AppFlowUseCase<ApmTimedEvent, Unit>?>,
    private val endAppFlowUseCaseProvider: DependencyProvider<AppFlowUseCase<ApmTimedEvent, Unit>?>,
    private val setFlowAttributeUseCaseProvider: DependencyProvider<AppFlowUseCase<ApmTimedEvent, Unit>?>,
    private val appFlowDisabledUseCaseProvider: DependencyProvider<AppFlowUseCase<Unit, Unit>?>,
    private val appFlowAppLaunchUseCaseProvider: DependencyProvider<AppFlowUseCase<Unit, Unit>?>,
    private val appFlowConfigurationProvider: AppFlowConfigurations,
    private val sessionObserver: SessionObserver,
    private val appFlowAppStateEventListenerProvider: DependencyProvider<AppStateListener?>,
    private val appStateEventDispatcher: AppStateDispatcher,
    private val appFlowApmSessionReadinessHandlerProvider: DependencyProvider<ReadinessListener?>,
    private val apmSessionLazyDataProvider: SessionLazyDataProvider,
    private val executorProvider: DependencyProvider<ExecutorService>
) : AppFlowManager, SessionReadinessListener {

    /**
     * Holds the readiness listener while it is added to apmSessionLazyDataProvider; only
     * releaseReadinessHandler clears it, so non-null means it is currently registered.
     */
    private var readinessHandler: ReadinessListener? = null

    /**
     * A non-null value marks that registerListeners has already run, and the next
     * registerListeners call skips creating another listener.
     */
    private var appStateListener: AppStateListener? = null

    private fun disable() {
        // Listeners are removed before the disabled use case runs, so no further session, app
        // state or readiness callbacks reach app flows afterwards.
        unregisterListeners()
        appFlowDisabledUseCaseProvider()?.invoke(Unit)
    }

    override fun start() {
        getExecutor().execute {
            startOrDisable()
        }
    }

    override fun onAppLaunch() {
        getExecutor().execute {
            appFlowAppLaunchUseCaseProvider()?.invoke(Unit)
        }
    }

    private fun startOrDisable() {
        if (appFlowConfigurationProvider.enabled) {
            registerListeners()
        } else {
            disable()
        }
    }

    /**
     * Unlike startOrDisable, this never disables: with app flows turned off, a resume leaves
     * current registrations as they are.
     */
    private fun resumeIfEnabled() {
        if (appFlowConfigurationProvider.enabled) {
            registerListeners()
        }
    }

    // Blocks until the readiness handler is set up on the executor thread
    override fun prepare() {
        getExecutor().run {
            kotlin.runCatching {
                // submit returns a Future, and get() holds the caller until the task finishes;
                // failures from submit or get are passed to reportError instead of being thrown.
                submit {
                    if (appFlowConfigurationProvider.enabled) {
                        initReadinessHandler()
                    }
                }.get()
            }.onFailure {
                reportError(it)
            }
        }
    }

    private fun getExecutor() = executorProvider()

    private fun initReadinessHandler() {
        // The null check avoids adding a second handler; if the provider returns null, the field
        // stays null and the next call asks the provider again.
        if (readinessHandler == null) {
            readinessHandler = appFlowApmSessionReadinessHandlerProvider().also {
                if (it != null) {
                    apmSessionLazyDataProvider.addListener(it)
                }
            }
        }
    }

    private fun registerListeners() {
        // The session observer is added on every call, outside the appStateListener guard below.
        SessionObservers.addObserver(sessionObserver)

        // If the provider returns null, appStateListener stays null, so a later call asks the
        // provider again.
        if (appStateListener == null) {
            appFlowAppStateEventListenerProvider().also {
                appStateListener = it
            }?.let {
                appStateEventDispatcher.registerListener(it)
            }
            initReadinessHandler()
        }
    }

    private fun unregisterListeners() {
        SessionObservers.removeObserver(sessionObserver)

        appStateListener?.let {
            appStateEventDispatcher.unregisterListener(it)
        }
        // Cleared so a later registerListeners builds and registers a new listener.
        appStateListener = null
        releaseReadinessHandler()
    }

    private fun releaseReadinessHandler() {
        readinessHandler?.let {
            apmSessionLazyDataProvider.removeListener(it)
        }
        readinessHandler = null
    }

    override fun resume() {
        getExecutor().execute {
            resumeIfEnabled()
        }
    }

    /**
     * Only posts the task; the start use case is resolved and run later on the executor thread.
     */
    override fun startFlow(name: ApmTimedEvent) =
        getExecutor().execute {
            startFlowTask(name)
        }

    private fun startFlowTask(name: ApmTimedEvent) {
        startAppFlowUseCaseProvider()?.invoke(name)
    }

    override fun setFlowAttribute(attribute: ApmTimedEvent) =
        getExecutor().execute {
            setFlowAttributeTask(attribute)
        }

    private fun setFlowAttributeTask(attribute: ApmTimedEvent) {
        setFlowAttributeUseCaseProvider()?.invoke(attribute)
    }

    override fun endFlow(name: ApmTimedEvent) = getExecutor().execute {
        endFlowTask(name)
    }

    private fun endFlowTask(name: ApmTimedEvent) {
        endAppFlowUseCaseProvider()?.invoke(name)
    }
}
