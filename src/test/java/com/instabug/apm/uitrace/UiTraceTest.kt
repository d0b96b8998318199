/*
 * Robolectric tests of automatic and cross-platform UI traces, checked against the apm_ui_traces
 * rows and the apm_session_meta_data counters of the current session. Every test turns the APM
 * features on through `features`, which also drains the queues. The tests then drive activities
 * and session changes, call `idle` so the main looper and the "ui-traces" executor finish, and
 * only then query the database. Limits, turning the feature off, `disable`, `endAllUiTraces` and
 * moving an open trace to a new session are each checked this way.
 */
package com.instabug.apm.uitrace

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.DatabaseUtils
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import com.instabug.apm.InternalAPM
import com.instabug.apm.di.ApmServiceLocator
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A screen of the library itself, which is never traced. */
class LibraryScreen : Activity()

@RunWith(RobolectricTestRunner::class)
class UiTraceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Instabug.start(app)
        // Off first, so that handlers an earlier test registered are torn down.
        features(JSONObject().put("auto_ui_trace_enabled", false))
    }

    @Test
    fun `a resumed then paused activity stores one ui trace of the apm session`() {
        // The sticky battery broadcast gives a level of 42 on a scale of 100. That level ends up
        // in the trace's battery_level.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        // Power-save mode is turned on here and is stored as 1 in power_save_mode.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        features()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        idle()
        // The battery receiver is registered only while the trace runs, and pausing unregisters
        // it.
        assertTrue(batteryReceiver())
        activity.pause()
        idle()
        assertFalse(batteryReceiver())

        val row = rows().single()
        assertEquals(sessionId(), row.getAsString("session_id"))
        assertEquals("Activity", row.getAsString("name"))
        assertEquals(42, row.getAsInteger("battery_level"))
        assertEquals(1, row.getAsInteger("power_save_mode"))
        assertEquals("portrait", row.getAsString("orientation"))
        assertTrue(row.getAsLong("duration") > 0 && row.getAsLong("start_time") > 0)
        assertEquals(1, metadata("ui_traces_count"))
    }

    @Test
    fun `traces beyond the session and store limits are trimmed and the session drops are counted`() {
        // With one trace allowed per session, the second activity's trace is not stored and is
        // counted as a drop in the session metadata.
        features(JSONObject().put("ui_trace_limit_per_session", 1))
        repeat(2) { Robolectric.buildActivity(Activity::class.java).setup().pause() }
        idle()
        assertEquals(1, rows().size)
        assertEquals(1, metadata("ui_traces_dropped_count"))

        // With a store limit of 1, the next session's trace is kept in place of the earlier
        // session's row.
        features(JSONObject().put("ui_trace_store_limit", 1))
        newSession()
        Robolectric.buildActivity(Activity::class.java).setup().pause()
        idle()
        assertEquals(sessionId(), rows().single().getAsString("session_id"))
    }

    @Test
    fun `library screens are not traced`() {
        features()
        // LibraryScreen is the activity declared at the top of this file.
        Robolectric.buildActivity(LibraryScreen::class.java).setup().pause()
        idle()

        assertEquals(0, rows().size)
    }

    @Test
    fun `cross-platform screens are traced by name until the next screen or a pause`() {
        // The platform value is written before `features()`, so it is in place before tracing
        // begins.
        app.getSharedPreferences("instabug", 0).edit().putInt("ib_current_platform", 4).commit()
        features()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Starting "Details" ends "Home", so both traces are stored in the order they were
        // started.
        InternalAPM._startUiTraceCP("Home", 1, 0)
        InternalAPM._startUiTraceCP("Details", 2, 0)
        idle()
        activity.pause()
        idle()

        assertEquals(listOf("Home", "Details"), rows().map { it.getAsString("name") })
        assertTrue(rows().all { it.getAsString("session_id") == sessionId() && it.getAsLong("duration") >= 0 })
    }

    @Test
    fun `auto ui traces off clears the stored traces and disable stops tracing`() {
        features()
        Robolectric.buildActivity(Activity::class.java).setup().pause()
        idle()
        assertEquals(1, rows().size)

        features(JSONObject().put("auto_ui_trace_enabled", false))
        // No `idle()` is needed here beyond the one inside `features()`. Turning the feature off
        // has already removed the rows and reset the count.
        assertEquals(0, rows().size)
        assertEquals(0, metadata("ui_traces_count"))

        features()
        // `disable()` stops tracing even though the features response still has it on.
        UiTraceServiceLocator.getManager().disable()
        Robolectric.buildActivity(Activity::class.java).setup().pause()
        idle()
        assertEquals(0, rows().size)
    }

    @Test
    fun `ending all ui traces stores the open ones`() {
        features()
        Robolectric.buildActivity(Activity::class.java).setup()
        idle()
        // The activity is never paused, so the only thing that stores its open trace is
        // `endAllUiTraces`.
        UiTraceServiceLocator.getManager().endAllUiTraces()
        idle()

        assertTrue(rows().single().getAsLong("duration") >= 0)
    }

    @Test
    fun `an open trace moves to a new apm session`() {
        features()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        idle()
        val first = sessionId()
        // The session changes while the trace is still open. The trace is then stored under the
        // new session and counted in that session's metadata.
        newSession()
        activity.pause()
        idle()

        assertNotEquals(first, sessionId())
        assertEquals(sessionId(), rows().single().getAsString("session_id"))
        assertEquals(1, metadata("ui_traces_count"))
    }

    private fun features(apm: JSONObject = JSONObject()) {
        // `apm.put` changes the passed object and adds "enabled": true to whatever settings the
        // test gave. The `idle()` that follows lets handlers register or tear down before the test
        // goes on.
        FeaturesResponseDispatcher.dispatch(JSONObject().put("apm", apm.put("enabled", true)))
        idle()
    }

    private fun idle() = repeat(2) {
        shadowOf(Looper.getMainLooper()).idle()
        // Two rounds let work that the looper posts to the executor, or the other way round, also
        // complete.
        ApmServiceLocator.getSingleThreadExecutor("ui-traces").submit {}.get()
    }

    /** The app goes to the background and back, which starts a new session. */
    private fun newSession() {
        AppStateEventBus.post(AppStateEvent.BackgroundAppStateEvent(0))
        AppStateEventBus.post(AppStateEvent.ForegroundAppStateEvent(0))
    }

    private fun batteryReceiver() =
        shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED) }

    private fun sessionId() = ApmServiceLocator.getSessionHandler().currentSession!!.id

    /**
     * Ordering by id returns the rows in the order they were inserted. Each cursor row is copied
     * into its own ContentValues.
     */
    private fun rows(): List<ContentValues> =
        DatabaseManager.getInstance().openDatabase().query("apm_ui_traces", null, null, null, null, null, "id").use { c ->
            generateSequence { if (c.moveToNext()) ContentValues().also { DatabaseUtils.cursorRowToContentValues(c, it) } else null }
                .toList()
        }

    /**
     * The column name is put into the SQL text, while the session id is bound as an argument. A
     * session without a metadata row reads 0.
     */
    private fun metadata(column: String): Int = DatabaseManager.getInstance().openDatabase()
        .rawQuery("SELECT $column FROM apm_session_meta_data WHERE session_id = ?", arrayOf(sessionId()))
        .use { if (it.moveToFirst()) it.getInt(0) else 0 }
}
