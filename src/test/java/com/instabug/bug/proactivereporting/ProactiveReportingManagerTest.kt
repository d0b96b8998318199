/*
 * Exercises the frustrating-experience handler behind proactive reporting. A detection opens a
 * dialog activity, and a synced external id is attached either to the bug being reported or to a
 * stored bug that is then sent. The setup starts the library and enables the feature with a modals
 * gap of 60 and a detection gap of 0. It also forces availability on, clears the last modal time
 * and the current bug, and points the base URL at a local HTTP server. Tests feed events to
 * handler.onEvent, then observe started activities, the current bug, the bugs table and the
 * requests the server captured.
 */
package com.instabug.bug.proactivereporting

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.widget.Button
import com.instabug.bug.BugReporting
import com.instabug.bug.R
import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.model.Bug
import com.instabug.bug.proactivereporting.ui.ProactiveReportingDialogActivity
import com.instabug.library.Instabug
import com.instabug.library.await
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent.BugReportSaved
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent.Detected
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent.Synced
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.settings.SettingsManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProactiveReportingManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val handler = BugServiceLocator.frustratingExperienceHandler
    private val store = BugServiceLocator.getProactiveReportingConfigProvider()
    /**
     * Filled on the server's thread with each request's path and JSON body; tests poll it with a
     * timeout.
     */
    private val requests = LinkedBlockingQueue<Pair<String, JSONObject>>()
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        Instabug.start(app)
        FeaturesResponseDispatcher.dispatch(
            JSONObject("""{"proactive_reporting":{"enabled":true,"modals_gap":60,"detection_gap":0}}""")
        )
        // ProactiveReportingConfigTest shows isEnabled stays false while this override is false,
        // even when the backend enables the feature.
        store.availabilityOverride = true
        // The modals gap is measured from this time, so a value of 0 lets the first detection show
        // the dialog.
        store.lastModalTime = 0
        BugReporting.getInstance().currentBug = null
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                requests.add(exchange.requestURI.path to JSONObject(exchange.requestBody.readBytes().decodeToString()))
                // A length of -1 sends the 200 with no response body.
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Each round idles the main looper so posted work runs, then takes the next activity the
     * shadow application recorded as started. Null after the timeout is how tests assert that
     * nothing started.
     */
    private fun awaitStartedActivity(timeoutMs: Long = 5_000): Intent? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private val database get() = DatabaseManager.getInstance().openDatabase()

    private fun saveBug(id: Long) {
        // A bare row holding only the id, enough for the bug store's retrieve to return that bug.
        database.insert("bugs", null, ContentValues().apply { put("id", id) })
    }

    private fun storedBugIds(): List<Long> = BugServiceLocator.getBugStore().retrieve().map { it.id }

    @Test
    fun `a detection shows the dialog over the current activity, then not again within the modals gap`() {
        // A resumed activity gives the dialog something to open over.
        Robolectric.buildActivity(Activity::class.java).setup()
        handler.onEvent(Detected("rage_click", 7L))

        val intent = awaitStartedActivity()!!
        assertEquals(ProactiveReportingDialogActivity::class.java.name, intent.component?.className)
        assertEquals("rage_click", intent.getStringExtra("type"))
        assertEquals(7L, intent.getLongExtra("internalId", 0))

        val dialog = Robolectric.buildActivity(ProactiveReportingDialogActivity::class.java, intent).setup().get()
        // Showing the dialog stamped lastModalTime with the current time.
        assertTrue(System.currentTimeMillis() - store.lastModalTime < 5_000)
        dialog.requireViewById<Button>(R.id.instabug_proactive_reporting_report).performClick()
        // Tapping report makes the detection's internal id the current bug's id.
        assertEquals(7L, BugReporting.getInstance().currentBug?.id)

        handler.onEvent(Detected("rage_click", 8L))
        // The second detection comes within the modals gap of 60 counted from the stamp above, so
        // no dialog opens.
        assertNull(awaitStartedActivity(1_000))
    }

    @Test
    fun `a detection with no current activity starts nothing`() {
        // The activity is paused, so no activity is resumed when the detection arrives.
        Robolectric.buildActivity(Activity::class.java).setup().pause()
        handler.onEvent(Detected("rage_click", 9L))
        assertNull(awaitStartedActivity(1_000))
    }

    @Test
    fun `a synced id goes on the bug being reported, else on the stored bug which is then synced`() {
        BugReporting.getInstance().currentBug = Bug(11L)
        handler.onEvent(Synced(11L, "EXT-11"))
        // The synced id matches the current bug, so the external id lands on that in-memory bug.
        await { BugReporting.getInstance().currentBug?.externalId == "EXT-11" }

        saveBug(12L)
        // With no current bug for 12, the stored bug is sent to /bugs with its external_id and is
        // then gone from the store.
        handler.onEvent(Synced(12L, "EXT-12"))
        val (path, body) = requests.poll(5, TimeUnit.SECONDS)!!
        assertEquals("/bugs", path)
        assertEquals(12L, body.getLong("id"))
        assertEquals("EXT-12", body.getString("external_id"))
        await { storedBugIds().isEmpty() }
    }

    @Test
    fun `an id synced before its bug is saved is parked and applied on save`() {
        // Neither a current bug nor a stored bug has id 13 yet, so nothing is sent during the 300
        // ms wait.
        handler.onEvent(Synced(13L, "EXT-13"))
        Thread.sleep(300)
        assertTrue(requests.isEmpty())

        saveBug(13L)
        // The save event applies the parked external id and sends the bug.
        handler.onEvent(BugReportSaved(13L))
        val (_, body) = requests.poll(5, TimeUnit.SECONDS)!!
        assertEquals(13L, body.getLong("id"))
        assertEquals("EXT-13", body.getString("external_id"))
    }
}
