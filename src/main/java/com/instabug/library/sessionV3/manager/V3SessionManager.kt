/*
 * Tracks the current core session from app state events, once start has subscribed. A foreground
 * event creates a session with a random id and partial id, stores it in the cache with the app
 * token and OS, then posts the start event. A background event finishes the current session with
 * its duration and posts the finished event. Starting and finishing are synchronized, and at most
 * one session runs at a time.
 */
package com.instabug.library.sessionV3.manager

import android.os.Build
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent.V3Session.V3SessionFinished
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.model.v3Session.IBGSession
import com.instabug.library.model.v3Session.IBGSessionMapper
import com.instabug.library.model.v3Session.SessionInfo
import com.instabug.library.model.v3Session.SessionStartTime
import com.instabug.library.sessionV3.di.SessionServiceLocator
import com.instabug.library.settings.SettingsManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * The core sessions: one starts when the app comes to the foreground and finishes when it goes
 * to the background. Each is kept in the session cache and announced on the core event bus.
 */
object V3SessionManager {

    /**
     * Volatile so that readers on other threads, such as SessionManager.getCurrentSession, see the
     * latest value without taking the lock.
     */
    @Volatile
    var currentSession: IBGSession? = null
        private set

    private var subscription: IBGDisposable? = null

    @Synchronized
    fun start() {
        // Subscribes only once; later calls keep the existing subscription, so events are not
        // handled twice.
        if (subscription == null) subscription = AppStateEventBus.subscribe(::onAppStateEvent)
    }

    private fun onAppStateEvent(event: AppStateEvent) {
        when (event) {
            is AppStateEvent.ForegroundAppStateEvent -> startSession(event.timeStampMillis)
            is AppStateEvent.BackgroundAppStateEvent -> finishSession(event.timeStampMillis)
        }
    }

    @Synchronized
    private fun startSession(timeStampMillis: Long) {
        // A foreground event while a session is running is ignored, as is any foreground event
        // while v3 sessions are disabled.
        if (currentSession != null || !InstabugCore.isV3SessionEnabled()) return
        val session = IBGSession(
            UUID.randomUUID().toString(),
            SessionStartTime(TimeUnit.MILLISECONDS.toMicros(timeStampMillis), isBackground = false),
            Random.nextInt().toUInt()
        )
        // A missing app token is stored as an empty string, and the user id is left null here.
        val info = SessionInfo(SettingsManager.getInstance().appToken.orEmpty(), "android ${Build.VERSION.SDK_INT}", null)
        // The row is written before currentSession is set and the event is posted, so it is
        // already in the cache when the start event goes out.
        SessionServiceLocator.sessionCacheManager.insert(session, info)
        currentSession = session
        SdkCoreEventBus.post(IBGSessionMapper.getAsForegroundStartEvent(session))
    }

    @Synchronized
    private fun finishSession(timeStampMillis: Long) {
        // A background event with no running session does nothing.
        val session = currentSession ?: return
        currentSession = null
        // The event time is converted to microseconds before subtracting. A session started at
        // 1000 ms (1,000,000 µs) and backgrounded at 3500 ms gets 2,500,000.
        val durationMicros = TimeUnit.MILLISECONDS.toMicros(timeStampMillis) - session.startTime.startTimeMicros
        SessionServiceLocator.sessionCacheManager.finish(session.id, durationMicros)
        SdkCoreEventBus.post(V3SessionFinished)
    }
}
