/*
 * Drives session replay end to end. Robolectric activities start and stop sessions, and logs and
 * screenshots go through logHandler into a folder for each session. A loopback HttpServer records
 * each request path in hits and answers with the status from codes, 200 by default. Session states
 * are read from sessionStore: RUNNING while recording, OFFLINE once finalized, READY_FOR_SYNC or
 * READY_FOR_SCREENSHOTS_SYNC while an upload is pending, then removed. Tests record a session,
 * start another, and then wait for the first to be uploaded or dropped. They cover the sync
 * callback, failed and rate-limited uploads, settings from the features response, the storage
 * limit, scaling and live capture.
 */
package com.instabug.library.sessionreplay

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import com.instabug.library.Instabug
import com.instabug.library.drain
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.networkv2.request.Endpoints
import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.screenshot.analytics.ScreenshotsAnalyticsEventBus
import com.instabug.library.sessionV3.manager.V3SessionManager
import com.instabug.library.sessionreplay.bitmap.DefaultBitmapScaler
import com.instabug.library.sessionreplay.model.Screenshot
import com.instabug.library.sessionreplay.model.SessionLog
import com.instabug.library.sessionreplay.model.SessionMetadata
import com.instabug.library.settings.SettingsManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SessionReplayTest {
    private val deps = SessionReplayDependencies
    private lateinit var server: HttpServer
    /**
     * The server thread appends while the test thread reads, so a copy-on-write list is used.
     */
    private val hits = CopyOnWriteArrayList<String>()
    /**
     * Maps a path to the status it should get; paths not in the map are answered with 200.
     */
    private val codes = ConcurrentHashMap<String, Int>()
    private var activity: ActivityController<Activity>? = null
    /**
     * When the test's first session reached RUNNING; tearDown waits a set time after it.
     */
    private var firstSessionAt = 0L

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.requestBody.readBytes()
                val path = exchange.requestURI.path.also { hits += it }
                val body = """{"period":60}""".toByteArray()
                // Every reply carries the same {"period":60} body, with the mapped or default
                // status.
                exchange.sendResponseHeaders(codes[path] ?: 200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:${server.address.port}"
        SettingsManager.getInstance().appToken = "app-token"
        Instabug.start(RuntimeEnvironment.getApplication())
        features("""{"session_replay":{"enabled":true,"url":"https://replay.test"}}""")
    }

    @After
    fun tearDown() {
        activity?.stop()
        // A start's first session is evaluated 2 s later (cold launch), over this test's
        // database; the next test's start must not meet that evaluation.
        if (firstSessionAt > 0) Thread.sleep(maxOf(0, firstSessionAt + 3_000 - System.currentTimeMillis()))
        // Cleared so a callback set by one test does not answer for the next.
        SessionReplay.setSyncCallback(null)
        server.stop(0)
    }

    private fun features(json: String) {
        FeaturesResponseDispatcher.dispatch(JSONObject(json))
        // Blocks on the replay link future, so the test goes on only after that get returns.
        SessionReplay.getSessionReplayLink()!!.get()
    }

    /**
     * Polls every 20 ms and fails through check once the time runs out, 15 s by default.
     */
    private fun await(seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in ${seconds}s" }
            Thread.sleep(20)
        }
    }

    private fun state(id: String) = deps.sessionStore.queryAll().firstOrNull { it.id == id }?.state
    /**
     * Session folders sit under files/session-replay, one for each session id.
     */
    private fun dir(id: String) = SessionDirectory(id, File(RuntimeEnvironment.getApplication().filesDir, "session-replay"))
    private fun log(type: String, text: String = "tap") = SessionLog(type, JSONObject().put("message", text))

    private fun startSession(): String {
        // Started, not resumed: a resumed screen is captured, and only the capture test wants that.
        activity = Robolectric.buildActivity(Activity::class.java).create().start()
        // The id of the session this start created, which the store's rows are matched against.
        val id = V3SessionManager.currentSession!!.id
        await { state(id) == "RUNNING" }
        if (firstSessionAt == 0L) firstSessionAt = System.currentTimeMillis()
        return id
    }

    private fun endSession() {
        Thread.sleep(5)
        activity!!.stop()
        activity = null
    }

    /** A session with a user step and a screenshot, ended and finalized. */
    private fun recordSession(): String = startSession().also { id ->
        deps.logHandler(log("USER_STEP"))
        deps.logHandler(Screenshot(7L, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        endSession()
        // Waits for OFFLINE, so the session is finalized before the caller starts the next one.
        await { state(id) == "OFFLINE" }
    }

    @Test
    fun recordingWritesTheSessionFolderAndFinalizesItWhenTheSessionEnds() {
        val id = startSession()
        deps.logHandler(log("USER_STEP"))
        // The line is in the logs file right after logHandler returns, with no wait.
        assertTrue(dir(id).logsFile.readText().contains("tap"))
        endSession()
        await { state(id) == "OFFLINE" }
        // Finalizing leaves the compressed logs and removes the plain logs file.
        assertTrue(dir(id).compressedLogsFile.exists())
        assertFalse(dir(id).logsFile.exists())
    }

    @Test
    fun anApprovedSessionIsUploadedLogsThenScreenshotsAndRemoved() {
        val told = CopyOnWriteArrayList<SessionMetadata>()
        // The callback records the metadata it receives and returns true to approve the upload.
        SessionReplay.setSyncCallback { told += it; true }
        val id = recordSession()
        // A metadata string that is not JSON must not stop the evaluation.
        DatabaseManager.getInstance().openDatabase().execSQL("UPDATE core_sessions SET metadata = ?", arrayOf("{"))
        startSession()
        await { state(id) == null }
        // The metadata carries the app token, and isDurationFull is false for this short session.
        assertEquals("app-token", told.first().appToken)
        assertFalse(told.first().isDurationFull)
        // The logs endpoint was hit, and before the screenshots endpoint: its index lies between 0
        // and the screenshots index.
        assertTrue(hits.indexOf(Endpoints.SESSION_LOGS) in 0 until hits.indexOf(Endpoints.SESSION_SCREENSHOTS))
        // Once uploaded, the session's folder is removed along with its row.
        assertFalse(dir(id).filesDirectory.exists())
    }

    @Test
    fun aRejectedSessionIsDeletedUnsentAndTracked() {
        SessionReplay.setSyncCallback { false }
        val id = recordSession()
        startSession()
        await { state(id) == null && !dir(id).filesDirectory.exists() }
        // analytics.json sits beside the session folders and is expected to record the rejection.
        val analytics = File(dir(id).filesDirectory.parentFile, "analytics.json")
        await { analytics.exists() && analytics.readText().contains(""""rejected":true""") }
        assertFalse(hits.contains(Endpoints.SESSION_LOGS))
    }

    @Test
    fun aCallbackThatTimesOutLetsTheSessionGo() {
        // The callback sleeps 12 s before refusing, and the session is still uploaded with its
        // screenshots, so the await allows 30 s.
        SessionReplay.setSyncCallback { Thread.sleep(12_000); false }
        val id = recordSession()
        startSession()
        await(30) { state(id) == null }
        assertTrue(hits.contains(Endpoints.SESSION_SCREENSHOTS))
    }

    @Test
    fun aDroppedSyncResultDeletesTheSession() {
        // A 400 on the V3 sessions endpoint removes the session and its folder before any logs are
        // sent.
        codes[Endpoints.V3_SESSIONS] = 400
        val id = recordSession()
        startSession()
        await { state(id) == null && !dir(id).filesDirectory.exists() }
        assertFalse(hits.contains(Endpoints.SESSION_LOGS))
    }

    @Test
    fun aFailedUploadKeepsTheSessionAndARateLimitDropsIt() {
        // A 500 on the logs upload keeps the session in READY_FOR_SYNC with its compressed logs. A
        // later 429, after networkJob.start, removes it.
        codes[Endpoints.SESSION_LOGS] = 500
        val id = recordSession()
        startSession()
        await { hits.contains(Endpoints.SESSION_LOGS) }
        await { state(id) == "READY_FOR_SYNC" }
        assertTrue(dir(id).compressedLogsFile.exists())
        codes[Endpoints.SESSION_LOGS] = 429
        deps.networkJob.start()
        await { state(id) == null && !dir(id).filesDirectory.exists() }
    }

    @Test
    fun aRateLimitDropsASessionWaitingForItsScreenshotsUnsent() {
        // The first session is held in READY_FOR_SCREENSHOTS_SYNC by a 500. The second gets a 429
        // on its logs. After that, the held session is removed with no further screenshots
        // request.
        codes[Endpoints.SESSION_SCREENSHOTS] = 500
        val waiting = recordSession()
        startSession()
        await { state(waiting) == "READY_FOR_SCREENSHOTS_SYNC" }
        codes[Endpoints.SESSION_LOGS] = 429
        // Ends the session startSession opened above, so recordSession can start a fresh one.
        endSession()
        val limited = recordSession()
        startSession()
        await { state(limited) == null }
        val sent = hits.count { it == Endpoints.SESSION_SCREENSHOTS }
        deps.networkJob.start()
        await { state(waiting) == null }
        // Draining the CORE queue lets any screenshots upload still queued run before the count is
        // compared.
        drain("CORE")
        assertEquals(sent, hits.count { it == Endpoints.SESSION_SCREENSHOTS })
    }

    @Test
    fun settingsComeFromTheFeaturesResponseAndTurningOffWipesEverySession() {
        // The character limit sits outside session_replay yet sets the IBG_LOG log limit to 100,
        // and max_logs comes from inside it.
        features("""{"instabug_log_char_limit":100,"session_replay":{"enabled":true,"max_logs":7,"url":"https://replay.test"}}""")
        val configs = deps.featureConfigurations
        assertEquals(7, configs.maxLogs)
        assertEquals(100, configs.getLogLimit("IBG_LOG"))
        val old = recordSession()
        val id = startSession()
        val session = V3SessionManager.currentSession!!
        // The link is the configured url, then the session's start time in microseconds and its
        // partial id, joined by "-", then ?utm_source=sdk.
        assertEquals(
            "https://replay.test/${session.startTime.startTimeMicros}-${session.partialId}?utm_source=sdk",
            SessionReplay.getSessionReplayLink()!!.get()
        )
        val states = CopyOnWriteArrayList<Boolean>()
        deps.syncState.addListener { states += it }
        // Turning replay off removes every stored session and folder, tells the listener false
        // once, and makes the link null.
        SessionReplay.setEnabled(false)
        await { deps.sessionStore.queryAll().isEmpty() }
        assertFalse(dir(old).filesDirectory.exists() || dir(id).filesDirectory.exists())
        assertEquals(listOf(false), states)
        assertNull(SessionReplay.getSessionReplayLink()!!.get())
    }

    @Test
    fun logsAreWrittenByTypeWithinTheLimitsAndMonitored() {
        // Allows three logs, leaves out IBG_LOG entries and keeps network logs.
        features("""{"session_replay":{"enabled":true,"max_logs":3,"instabug_log":false,"network":true}}""")
        val id = startSession()
        val files = dir(id)
        deps.logHandler(Screenshot(1L, Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)))
        deps.logHandler(log("IBG_LOG", "hidden"))
        deps.logHandler(log("NETWORK_LOG", "GET /"))
        repeat(2) { deps.logHandler(log("USER_STEP")) }
        // The screenshot is saved in the session's screenshots folder as its timestamp plus .jpg.
        assertTrue(File(files.screenshotsFilesDirectory, "1.jpg").length() > 0)
        val lines = files.logsFile.readLines()
        // The screenshot, network and two user-step entries yield only three lines, and the hidden
        // IBG_LOG text is not among them.
        assertEquals(3, lines.size)
        assertFalse(lines.any { "hidden" in it })
        // The posted capture error is expected to show in the session's monitoring.json events,
        // next to a dropped count of 1.
        ScreenshotsAnalyticsEventBus.post(AnalyticsEvent.ScreenshotCaptureError("capture_failed", null))
        val monitoring = File(files.filesDirectory, "monitoring.json")
        // The file is rewritten in place: a read may see it half written.
        await { runCatching { JSONObject(monitoring.readText()).run { optInt("dropped") == 1 && "capture_failed" in optJSONArray("events").toString() } }.getOrDefault(false) }
        // Repro mode 1 (steps only) stops screenshots.
        SdkCoreEventBus.post(IBGSdkCoreEvent.ReproState(mapOf(4 to 1)))
        // Even with max_logs raised, the next screenshot is not saved.
        features("""{"session_replay":{"enabled":true,"max_logs":10}}""")
        deps.logHandler(Screenshot(2L, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        assertFalse(File(files.screenshotsFilesDirectory, "2.jpg").exists())
    }

    @Test
    fun theStoredSessionsCountAgainstTheSdkLimit() {
        recordSession()
        // The limit is tiny, so the session already stored exceeds it and the new session's log is
        // not written.
        features("""{"session_replay":{"enabled":true,"max_sdk_mb":0.00001}}""")
        val id = startSession()
        deps.logHandler(log("USER_STEP"))
        assertFalse(dir(id).logsFile.exists())
    }

    @Test
    fun theScalerKeepsTheShorterSideAtTheMinimum() {
        val scaled = DefaultBitmapScaler().scale(Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888))
        // The shorter side becomes 400 and the longer one keeps the ratio: 2400 × 400 / 1080 ≈
        // 888.9, stored as 888.
        assertEquals(400 to 888, scaled.width to scaled.height)
    }

    @Test
    fun aResumedScreenIsCapturedIntoTheRunningSessionAndCounted() {
        val events = CopyOnWriteArrayList<AnalyticsEvent>()
        val subscription = ScreenshotsAnalyticsEventBus.subscribe { events += it }
        val id = startSession()
        // Resuming and showing the activity starts captures, and the loop idles the main looper
        // while polling for a SCREENSHOT line.
        activity!!.resume().visible()
        val end = System.currentTimeMillis() + 15_000
        while (dir(id).logsFile.run { !exists() || "SCREENSHOT" !in readText() }) {
            check(System.currentTimeMillis() < end) { "no screenshot in 15s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        subscription.dispose()
        activity!!.pause()
        assertTrue(AnalyticsEvent.ScreenshotEvent.ScreenshotCapturedEvent in events)
        // Exactly one screenshot file was saved for the session.
        assertEquals(1, dir(id).screenshotsFilesDirectory.listFiles()!!.size)
    }
}
