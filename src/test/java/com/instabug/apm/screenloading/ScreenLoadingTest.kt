/*
 * Robolectric tests of cross-platform screen loading, reported through InternalAPM and stored in
 * the apm_ui_loading table, and of the API validator that gates it. `features` switches
 * screen_loading_available on or off. `idle` drains both the main looper and the screen-loading
 * executor. `loadings` reads the stored rows in id order as (ui trace id, duration, attributes
 * JSON) triples. A loading is checked only after the activity pauses, which ends its UI trace.
 */
package com.instabug.apm.screenloading

import android.app.Activity
import android.os.Looper
import com.instabug.apm.InternalAPM
import com.instabug.apm.di.ApmServiceLocator
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ScreenLoadingTest {
    @Before
    fun setUp() = Instabug.start(RuntimeEnvironment.getApplication())

    @Test
    fun `cross-platform screen loading is stored for its ui trace on pause, ignoring another trace's end`() {
        features(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The report is still queued when its end comes.
        val queued = CountDownLatch(1)
        ApmServiceLocator.getSingleThreadExecutor("screen-loading-executor").execute { queued.await() }
        InternalAPM._reportScreenLoadingCP(100, 40, 7)
        // This end names UI trace 8 while the report was for 7, so it is rejected and logs the
        // invalid-uiTraceId message checked below.
        InternalAPM._endScreenLoadingCP(190, 8)
        // This end matches the report. The asserted values fit 190 - 100 = 90 for the duration,
        // 100 + 40 = 140 for esl_mus_st and 190 - 140 = 50 for esl_mus.
        InternalAPM._endScreenLoadingCP(190, 7)
        queued.countDown()
        // Pausing ends the activity's UI trace, which is when the loading gets stored.
        activity.pause()
        idle()

        val (uiTraceId, duration, attributes) = loadings().single()
        assertEquals(7L, uiTraceId)
        assertEquals(90L, duration)
        assertEquals(140L, attributes.getLong("esl_mus_st"))
        assertEquals(50L, attributes.getLong("esl_mus"))
        assertTrue(ShadowLog.getLogsForTag("IBG-APM").any { it.msg == "endScreenLoading not reported because of invalid uiTraceId" })
    }

    @Test
    fun `nothing is stored while screen loading is unavailable`() {
        features(false)
        InternalAPM._reportScreenLoadingCP(100, 40, 7)
        InternalAPM._endScreenLoadingCP(190, 7)
        Robolectric.buildActivity(Activity::class.java).setup().pause()
        idle()

        assertEquals(0, loadings().size)
    }

    @Test
    fun `the api validator allows screen loading only when every prerequisite is on`() {
        features(false)
        assertFalse(ScreenLoadingServiceLocator.createApiValidator().validateApi("api"))
        // The expected prefix contains a typographic apostrophe, so it must match the logged text
        // exactly.
        assertTrue(ShadowLog.getLogsForTag("IBG-APM").any { it.msg.startsWith("api wasn’t called as the feature") })

        features(true)
        assertTrue(ScreenLoadingServiceLocator.createApiValidator().validateApi("api"))
    }

    private fun features(available: Boolean) = FeaturesResponseDispatcher.dispatch(
        JSONObject().put("apm", JSONObject().put("enabled", true).put("screen_loading_available", available))
    )

    /**
     * There are two rounds so that work one queue hands to the other during the first round also
     * finishes.
     */
    private fun idle() = repeat(2) {
        shadowOf(Looper.getMainLooper()).idle()
        ApmServiceLocator.getSingleThreadExecutor("screen-loading-executor").submit {}.get()
    }

    private fun loadings() = DatabaseManager.getInstance().openDatabase()
        .query("apm_ui_loading", arrayOf("ui_trace_id", "duration", "attributes"), null, null, null, null, "id").use {
            // `generateSequence` stops at the first null, which is returned once the cursor has no
            // more rows.
            generateSequence { if (it.moveToNext()) Triple(it.getLong(0), it.getLong(1), JSONObject(it.getString(2))) else null }
                .toList()
        }
}
