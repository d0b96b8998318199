package com.instabug.library

import android.app.Application
import android.content.Context
import com.instabug.apm.di.ApmServiceLocator
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.bug.di.BugServiceLocator
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.sessionreplay.SessionReplayDependencies
import com.instabug.library.sessionV3.di.SessionServiceLocator
import com.instabug.library.tracking.InstabugInternalTrackingDelegate

/**
 * The library's entry: a host app calls [start] once with its Application.
 */
object Instabug {

    /**
     * Volatile so getApplicationContext, which takes no lock, sees what start wrote.
     */
    @Volatile
    private var applicationContext: Context? = null

    /**
     * Volatile so a theme set on one thread is read on another without locking.
     */
    @Volatile
    private var theme: InstabugColorTheme = InstabugColorTheme.InstabugColorThemeLight

    /**
     * Keeps the application context, registers the one lifecycle tracking (current activity,
     * foreground and background events, the lifecycle handed on to the features), then starts
     * the features that wait for those events. A second call with the same Application does
     * nothing.
     */
    @JvmStatic
    @Synchronized
    fun start(application: Application) {
        // Compares the application context, so a repeated call returns before anything is
        // registered twice.
        if (applicationContext === application.applicationContext) return
        val stateProvider = InstabugStateProvider.getInstance()
        // BUILDING while the steps below run. ENABLED is set only after all of them returned, so a
        // step that throws leaves the state at BUILDING.
        stateProvider.state = InstabugState.BUILDING
        applicationContext = application.applicationContext
        // Registered before the features start, so they get the lifecycle events from the start
        // on.
        application.registerActivityLifecycleCallbacks(InstabugInternalTrackingDelegate.getInstance())
        SessionServiceLocator.v3SessionManager.start()
        BugServiceLocator.startAnrMigration(application)
        ApmServiceLocator.start()
        UiTraceServiceLocator.getManager().init()
        SessionReplayDependencies.start()
        // Takes the repro configurations from SessionReplayDependencies, so it must run after that
        // start.
        CoreServiceLocator.startScreenshotsAnalytics(
            SessionReplayDependencies.run { reproConfigurations(featureConfigurations) })
        stateProvider.state = InstabugState.ENABLED
    }

    /**
     * Null until start has run.
     */
    @JvmStatic
    fun getApplicationContext(): Context? = applicationContext

    @JvmStatic
    fun getTheme(): InstabugColorTheme = theme

    @JvmStatic
    fun setTheme(theme: InstabugColorTheme) {
        this.theme = theme
    }
}
