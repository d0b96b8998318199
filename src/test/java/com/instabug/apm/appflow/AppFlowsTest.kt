/*
 * End-to-end Robolectric tests of app flows. They drive flows through the APM app-flow manager,
 * change settings through the features dispatcher, and move the app between foreground and
 * background with real activities. They read the outcome from the SQLite tables or from requests
 * captured by a local backend. Because the manager hands work to background executors, every
 * helper ends with flush, so assertions only see finished work. Each test begins with APM on,
 * attribute and request limits of 2, and one activity resumed.
 */
package com.instabug.apm.appflow

import android.app.Activity
import android.util.Log
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.di.ApmServiceLocator
import com.instabug.apm.model.ApmTimedEvent
import com.instabug.library.Instabug
import com.instabug.library.LocalBackend
import com.instabug.library.await
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppFlowsTest {
    /**
     * The activities started by foreground, kept so that background can stop each of them.
     */
    private val activities = mutableListOf<ActivityController<Activity>>()
    private val manager get() = ApmServiceLocator.getAppFlowManager()

    @Before
    fun setUp() {
        Instabug.start(RuntimeEnvironment.getApplication())
        // Limits of 2 keep the limit cases short.
        settings("""{"enabled":true,"store_attributes_limit":2,"limit_per_request":2}""")
        foreground()
    }

    @After
    fun tearDown() {
        background()
    }

    /**
     * The traces JSON goes under apm.traces next to the base APM settings, and null leaves traces
     * out. For example, {"enabled":true} is dispatched as
     * {"apm":{"enabled":true,"auto_ui_trace_enabled":false,"traces":{"enabled":true}}}.
     */
    private fun settings(traces: String?, apm: String = APM) {
        FeaturesResponseDispatcher.dispatch(JSONObject("{\"apm\":{$apm${traces?.let { ",\"traces\":$it" } ?: ""}}}"))
        flush()
    }

    /**
     * Submits an empty task to both single-thread executors and waits on it, so everything queued
     * earlier on each has run. The second pass covers work that a task on the later executor
     * queued on the earlier one.
     */
    private fun flush() = repeat(2) {
        listOf("apm-executor", "app-flows-executor").forEach { ApmServiceLocator.getSingleThreadExecutor(it).submit {}.get() }
    }

    private fun foreground() {
        // setup drives the activity to resumed, which the lifecycle tracking counts as entering
        // the foreground.
        activities += Robolectric.buildActivity(Activity::class.java).setup()
        flush()
    }

    private fun background() {
        // Stopping every tracked activity brings the started count to zero, which is the
        // background transition.
        activities.forEach { it.pause().stop().destroy() }
        activities.clear()
        flush()
    }

    private fun start(name: String?) = manager.startFlow(ApmTimedEvent(name)).also { flush() }
    private fun end(name: String?) = manager.endFlow(ApmTimedEvent(name)).also { flush() }
    private fun attribute(name: String, key: String?, value: String?) =
        manager.setFlowAttribute(ApmTimedEvent(AppFlowAttribute(name, key, value))).also { flush() }

    /**
     * Reads each row as strings, so boolean expressions come back as "0" or "1".
     */
    private fun rows(sql: String): List<List<String?>> =
        DatabaseManager.getInstance().openDatabase().rawQuery(sql, null).use { c ->
            List(c.count) { c.moveToPosition(it); List(c.columnCount) { i -> c.getString(i) } }
        }

    /**
     * One row per flow, in insertion order: the name, whether it has an end time, and its end
     * reason.
     */
    private fun flows() = rows("SELECT name, end_time_mu IS NOT NULL, end_reason FROM apm_app_flows ORDER BY id")

    /**
     * Captured logs are cleared first, so only the action's own APM logs are searched.
     */
    private fun assertLogged(message: String, action: () -> Unit) {
        ShadowLog.clear()
        action()
        val logs = ShadowLog.getLogsForTag("IBG-APM").map { it.msg }
        assertTrue("$message not in $logs", logs.any { message in it })
    }

    @Test
    fun `a flow starts, takes attributes and ends`() {
        // The surrounding spaces are trimmed: the flow is stored as "checkout", and the later
        // calls by that name find it.
        start(" checkout ")
        attribute("checkout", "step", "cart")
        attribute("checkout", "step", "pay")
        attribute("checkout", "coupon", "x")
        // A second value for a key replaces the first, and a null value removes the key, leaving
        // the single row step=pay.
        attribute("checkout", "coupon", null)
        end("checkout")
        assertEquals(listOf(listOf("checkout", "1", null)), flows())
        assertEquals(listOf(listOf("step", "pay")), rows("SELECT key, value FROM apm_app_flow_attributes"))
    }

    @Test
    fun `starting a running flow's name ends it with reason 2`() {
        start("a")
        // The earlier flow gets reason 2 and no end time, and a new running row follows it.
        assertLogged("A flow with name a already started") { start("a") }
        assertEquals(listOf(listOf("a", "0", "2"), listOf("a", "0", null)), flows())
    }

    @Test
    fun `each refusal logs its message`() {
        start("f")
        attribute("f", "k1", "v")
        attribute("f", "k2", "v")
        // A third distinct key is refused at the limit of 2.
        assertLogged("Please note that you can add up to 2 attributes to the same flow") { attribute("f", "k3", "v") }
        assertLogged("flow name can't be empty or null") { start(" ") }
        assertLogged("flow name can't be empty or null") { start(null) }
        assertLogged("Flow attribute key can't be null or empty string") { attribute("f", " ", "v") }
        assertLogged("limit attribute key names to 30 characters") { attribute("f", "k".repeat(31), "v") }
        assertLogged("Flow attribute value can't be empty string") { attribute("f", "k", " ") }
        assertLogged("limit attribute value names to 60 characters") { attribute("f", "k", "v".repeat(61)) }
        assertLogged("set flow attribute, No flow existing with name none") { attribute("none", "k", "v") }
        assertLogged("end flow, No flow existing with name none") { end("none") }
        // A 151-character name is cut to 150 and the flow still starts, unlike the refusals above.
        assertLogged("was truncated as it was too long") { start("n".repeat(151)) }
        assertEquals(150, rows("SELECT length(name) FROM apm_app_flows WHERE name LIKE 'n%'")[0][0]!!.toInt())
        // Only the two attributes accepted before the refusals are stored.
        assertEquals(2, rows("SELECT * FROM apm_app_flow_attributes").size)
    }

    @Test
    fun `with APM or flows off the flows are cleared and the APIs refuse`() {
        start("f")
        // Turning APM off deletes the stored flows; after that each call is refused with the
        // message for its off state.
        settings("""{"enabled":true}""", apm = "$APM,\"apm_enabled\":false")
        assertEquals(emptyList<Any>(), flows())
        assertLogged("APM.startFlow() wasn't called. Please make sure to enable APM first") { start("f") }
        settings(null)
        assertLogged("APM.endFlow() wasn't called as the feature seems to be disabled") { end("f") }
        assertEquals(emptyList<Any>(), flows())
    }

    @Test
    fun `a background longer than the idling threshold abandons the running flows`() {
        start("short")
        background()
        // Under the default threshold this short background keeps "short" running, so it still
        // ends normally.
        foreground()
        end("short")
        // With a 50 ms idle threshold, the 100 ms background below is too long: both running flows
        // end with reason 1, and the later end finds no flow.
        settings("""{"enabled":true,"idling_time_threshold_ms":50}""")
        start("long")
        start("late")
        background()
        Thread.sleep(100)
        assertLogged("end flow, No flow existing with name late") { end("late") }
        foreground()
        assertEquals(listOf(listOf("short", "1", null), listOf("long", "0", "1"), listOf("late", "0", "1")), flows())
    }

    @Test
    fun `the launch ends the flows of earlier launches`() {
        // Two rows from an earlier launch: the one in state 1 ends with reason 1 and the one in
        // state 0 with reason 2, while this launch's "now" keeps running.
        DatabaseManager.getInstance().openDatabase()
            .execSQL("INSERT INTO apm_app_flows (name, app_launch_id, state) VALUES (?, ?, ?), (?, ?, ?)", arrayOf("bg", "old", 1, "fg", "old", 0))
        start("now")
        manager.onAppLaunch()
        flush()
        assertEquals(listOf(listOf("bg", "0", "1"), listOf("fg", "0", "2"), listOf("now", "0", null)), flows())
    }

    @Test
    fun `a new APM session takes the running flows and trims the previous one`() {
        val previous = ApmServiceLocator.getSessionHandler().currentSession!!.id
        listOf("a", "b", "c").forEach { start(it); end(it) }
        start("running")
        assertLogged("Flows dropped count: 1") {
            background()
            foreground()
        }
        val current = ApmServiceLocator.getSessionHandler().currentSession!!.id
        // One of a, b and c was trimmed: three rows remain, with the running flow moved to the new
        // session. The previous session's metadata records 3 flows and 1 dropped.
        assertEquals(listOf("3", "1", "1"), rows("SELECT COUNT(*), SUM(apm_session_id = '$current'), SUM(name = 'running') FROM apm_app_flows")[0])
        assertEquals(listOf(listOf("3", "1")), rows("SELECT app_flows_count, app_flows_dropped_count FROM apm_session_meta_data WHERE session_id = '$previous'"))
    }

    /**
     * Takes captured requests until the first sessions sync and returns the traces object of that
     * request's first session.
     */
    private fun LocalBackend.sentTraces(): JSONObject =
        generateSequence { nextRequest() }.first { it.startsWith("POST /sessions/v3") }
            .let { JSONObject(it.substring(it.indexOf('{'))).getJSONArray("sessions").getJSONObject(0).getJSONObject("ts") }

    /** Two of the three ended flows "a", "b" and "c", at a request limit of 2, and the one dropped. */
    private fun assertTwoEndedFlows(traces: JSONObject) {
        val tl = traces.getJSONArray("tl")
        // Which two of the three flows are sent isn't fixed, so only membership is checked.
        assertTrue(tl.length() == 2 && List(2) { tl.getJSONObject(it).getString("n") }.all { it in listOf("a", "b", "c") })
        assertEquals(1, traces.getInt("dcrl"))
    }

    @Test
    fun `the sessions sync sends each ended flow of the session within its request limit, and no running one`() {
        LocalBackend().use { backend ->
            listOf("a", "b", "c").forEach { start(it); attribute(it, "k", "v"); end(it) }
            start("running")
            background()
            val traces = backend.sentTraces()
            assertTwoEndedFlows(traces)
            // The running flow is not among those sent, and the sent ended flows carry their
            // attribute.
            assertEquals("v", traces.getJSONArray("tl").getJSONObject(0).getJSONObject("att").getString("k"))
        }
    }

    @Test
    fun `a session with only running flows waits, and is sent after the hand-over with the counts it stored`() {
        LocalBackend().use { backend ->
            listOf("a", "b", "c").forEach { start(it) }
            background()
            // Waits until the ended core session is evaluated, then checks that no sessions sync
            // goes out while only running flows exist.
            await { rows("SELECT id FROM core_sessions WHERE sr_evaluated = 1").isNotEmpty() }
            assertTrue(generateSequence { backend.nextRequest(1000) }.none { it.startsWith("POST /sessions/v3") })
            // Ending the flows and returning to the foreground hands them over, after which the
            // stored session is sent within the request limit.
            listOf("a", "b", "c").forEach { end(it) }
            foreground()
            assertTwoEndedFlows(backend.sentTraces())
        }
    }

    private companion object {
        // Auto UI traces off: a running UI trace keeps Robolectric's frames going forever.
        const val APM = "\"enabled\":true,\"auto_ui_trace_enabled\":false"
    }
}
