/*
 * Robolectric tests that push compose span events through the span collector, wait for the
 * "compose-spans" executor, and then read the spans back through the handler for the current APM
 * session. The tests also check the IBG-APM log and the session metadata table for the drop count.
 * setUp must start the library and set up an activity, so that `sessionId()` finds a session. Each
 * test dispatches its features response before emitting, so the composables settings apply to the
 * events that follow.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.model.ComposeSpanEvent
import com.instabug.apm.di.ApmServiceLocator
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ComposeSpansTest {
    private val handler get() = UiTraceServiceLocator.getComposeSpansHandler()

    @Before
    fun setUp() {
        Instabug.start(RuntimeEnvironment.getApplication())
        // The app comes to the foreground, which starts the APM session.
        Robolectric.buildActivity(android.app.Activity::class.java).setup()
    }

    @Test
    fun `complete span sets are saved for the session under their trimmed name, over the limit the oldest dropped`() {
        // With a limit of 1, only one of the two complete sets, Greeting and Profile, can be kept.
        // The older one, Greeting, is dropped, which gives the count of 1 checked below.
        features(JSONObject().put("enabled", true).put("limit_per_request", 1))
        emit(1, "  Greeting ")
        emit(2, "Profile")
        // Five events are one short of the six that `emit` sends by default, so this set never
        // completes and is never saved.
        emit(3, "Unfinished", events = 5)
        idle()

        val spans = handler.getSpans(sessionId())
        assertEquals(listOf("Profile"), spans.map { it.name })
        val phases = JSONArray(spans.single().spansJsonString)
        assertEquals(listOf("composition", "measuringAndLayout", "rendering"), (0..2).map { phases.getJSONObject(it).getString("n") })
        assertTrue(ShadowLog.getLogsForTag("IBG-APM").any { it.msg == "Composable spans dropped count: 1" })
        // The drop count is also persisted per session. The query reads 0 when the session has no
        // metadata row.
        assertEquals(1, DatabaseManager.getInstance().openDatabase()
            .rawQuery("SELECT compose_spans_dropped_count FROM apm_session_meta_data WHERE session_id = ?", arrayOf(sessionId()))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 })

        handler.clearSpans()
        assertEquals(0, handler.getSpans(sessionId()).size)
    }

    @Test
    fun `nothing is saved while compose spans are off`() {
        features(JSONObject().put("enabled", false))
        emit(1, "Greeting")
        idle()

        assertEquals(0, handler.getSpans(sessionId()).size)
    }

    /**
     * Each event gets its index, from 0 to events - 1, as its third argument. The default of 6
     * gives a complete set.
     */
    private fun emit(id: Int, name: String, events: Int = 6) = repeat(events) {
        UiTraceServiceLocator.getComposeSpansCollector().onEvent(ComposeSpanEvent(id, name, it, EventTimeMetricCapture()))
    }

    private fun features(composables: JSONObject) = FeaturesResponseDispatcher.dispatch(
        JSONObject().put("apm", JSONObject().put("enabled", true).put("composables", composables))
    )

    /**
     * The executor runs one task at a time, so waiting on an empty task means every task queued
     * before it has finished.
     */
    private fun idle() = ApmServiceLocator.getSingleThreadExecutor("compose-spans").submit {}.get()

    /**
     * The `!!` throws if no session is running, so this only works after setUp has brought an
     * activity to the foreground.
     */
    private fun sessionId() = ApmServiceLocator.getSessionHandler().currentSession!!.id
}
