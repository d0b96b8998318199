/*
 * Checks the library start and the V3 session lifecycle. The setup starts the library and records
 * every app-state and SDK core event into lists; tearDown disposes those subscriptions. The first
 * test takes an activity through setup, recreate and stop, and checks the tracked activity, the
 * event sequence and the cached session. The second sends two finished sessions through the V3
 * sync job, against a local server answering 200 and then 413, and checks the sync results, the
 * sent bodies and the cache.
 */
package com.instabug.library

import android.app.Activity
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.sessionV3.di.SessionServiceLocator
import com.instabug.library.sessionV3.manager.SessionManager
import com.instabug.library.sessionV3.manager.V3SessionManager
import com.instabug.library.sessionV3.model.V3SessionSyncResult
import com.instabug.library.sessionV3.sync.V3SessionSyncResultEventBus
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InstabugStartTest {

    private val appEvents = mutableListOf<AppStateEvent>()
    private val coreEvents = mutableListOf<IBGSdkCoreEvent>()
    /**
     * Disposed after each test so the buses stop writing into this test's lists.
     */
    private val subscriptions = mutableListOf<IBGDisposable>()

    @Before
    fun setUp() {
        Instabug.start(RuntimeEnvironment.getApplication())
        subscriptions += AppStateEventBus.subscribe { appEvents += it }
        subscriptions += SdkCoreEventBus.subscribe { coreEvents += it }
    }

    @After
    fun tearDown() = subscriptions.forEach { it.dispose() }

    @Test
    fun `the start tracks the activity, the app state and one core session per foreground`() {
        assertSame(RuntimeEnvironment.getApplication(), Instabug.getApplicationContext())
        assertEquals(InstabugState.ENABLED, InstabugStateProvider.getInstance().state)

        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(controller.get(), InstabugInternalTrackingDelegate.getInstance().currentActivity)
        // The first foreground gives exactly one app-state event and one V3 start event. That
        // start event carries the current session's id and partial id.
        assertTrue(appEvents.single() is AppStateEvent.ForegroundAppStateEvent)
        val session = V3SessionManager.currentSession!!
        assertEquals(session, SessionManager.getCurrentSession())
        val started = coreEvents.single() as IBGSdkCoreEvent.V3Session.V3StartedInForeground
        assertEquals(session.id to session.partialId, started.uuid to started.partialId)

        // A rotation restarts the activity but is no change of app state.
        controller.recreate()
        assertEquals(1 to 1, appEvents.size to coreEvents.size)
        assertSame(controller.get(), InstabugInternalTrackingDelegate.getInstance().currentActivity)

        // Stopping the only activity clears the tracked activity, emits a background event and
        // finishes the session.
        controller.pause().stop()
        assertNull(InstabugInternalTrackingDelegate.getInstance().currentActivity)
        assertTrue(appEvents.last() is AppStateEvent.BackgroundAppStateEvent)
        assertSame(IBGSdkCoreEvent.V3Session.V3SessionFinished, coreEvents.last())
        assertNull(V3SessionManager.currentSession)
        // The finished session is cached with its replay evaluation still false.
        val cached = SessionServiceLocator.sessionCacheManager.querySessionsBySrEvaluated(evaluated = false)
        assertEquals(session.id, cached.single { it.id == session.id }.id)
        controller.destroy()
    }

    @Test
    fun `a finished session that replay evaluated is synced once, and a refused one is dropped`() {
        val bodies = LinkedBlockingQueue<String>()
        // Read by the server handler on each request; each round sets it before syncing.
        var status = 200
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sessions/v3") {
                bodies += it.requestBody.readBytes().toString(Charsets.UTF_8)
                it.sendResponseHeaders(status, -1)
                it.close()
            }
            start()
        }
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:${server.address.port}"
        val results = LinkedBlockingQueue<V3SessionSyncResult>()
        val disposable = V3SessionSyncResultEventBus.subscribe { results += it }
        val cache = SessionServiceLocator.sessionCacheManager
        try {
            // Round 200 expects a Synced result and round 413 a Dropped one. After either round
            // nothing is left ready to sync.
            listOf(200, 413).forEach { code ->
                status = code
                // A full activity lifecycle makes one finished session, whose id comes from the
                // latest start event.
                Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
                val id = coreEvents.filterIsInstance<IBGSdkCoreEvent.V3Session.V3StartedInForeground>().last().uuid
                // Marked evaluated so the sync job picks it up.
                cache.updateSrEvaluated(id, evaluated = true)
                SessionServiceLocator.v3SyncJob.start()

                val result = results.poll(5, TimeUnit.SECONDS)!!
                assertEquals(if (code == 200) V3SessionSyncResult.Synced(listOf(id)) else V3SessionSyncResult.Dropped(listOf(id)), result)
                val sent = JSONObject(bodies.poll()).getJSONArray("sessions").getJSONObject(0)
                assertEquals(id, sent.getString("id"))
                assertTrue(cache.querySessionsReadyToSync().isEmpty())
            }
            // A further run finds nothing to sync, so the synced and the dropped session are both
            // not sent again.
            SessionServiceLocator.v3SyncJob.start()
            assertNull(results.poll(300, TimeUnit.MILLISECONDS))
        } finally {
            disposable.dispose()
            server.stop(0)
        }
    }
}
