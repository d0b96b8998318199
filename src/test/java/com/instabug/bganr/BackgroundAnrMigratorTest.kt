/*
 * Checks that the background ANR migrator turns Android ANR exit records into cached incidents.
 * Each test builds session directories under files/instabug/crashes and registers ANR exit infos
 * on Robolectric's shadow ActivityManager. It then calls migrate and checks three results: the
 * returned report, the anr_incidents table and the trace files written into each session
 * directory. The setup starts the library and waits for the migration the start queued, so that
 * migration cannot run over sessions a test creates afterwards.
 */
package com.instabug.bganr

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ApplicationExitInfo
import com.instabug.bug.di.BugServiceLocator
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.library.Instabug
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.model.State
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File
import java.io.ObjectOutputStream
import java.util.concurrent.Callable

@RunWith(RobolectricTestRunner::class)
class BackgroundAnrMigratorTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A thread dump whose first line is the main thread's header. cachedIncidents keeps only the
     * first line of main_thread_data, so a stored incident shows up as "\"main\" prio=5 tid=1
     * Blocked", while trace-mig.txt must hold this whole string.
     */
    private val trace = "\"main\" prio=5 tid=1 Blocked\n  at com.example.Foo.bar(Foo.kt:10)\n\n\"Signal Catcher\" tid=2\n"

    @Before
    fun start() {
        Instabug.start(app)
        // The start's own migration, over no sessions yet, ends before the test makes any.
        PoolProvider.getInstance().orderedExecutor.submit(BugServiceLocator.ANR_MIGRATION_QUEUE, Callable {}).get()
    }

    /**
     * Builds a session directory whose start time lives only in the name of an empty marker file,
     * e.g. session("s1", 1_000) creates s1/s1-sst1000, plus a trace-bl.txt holding "baseline".
     * When a State is given, it is serialised to the path StateSnapshotCaptor reports for that
     * directory.
     */
    private fun session(name: String, startTime: Long, state: State? = null): File =
        File(app.filesDir, "instabug/crashes/$name").apply {
            mkdirs()
            File(this, "$name-sst$startTime").createNewFile()
            File(this, "trace-bl.txt").writeText("baseline")
            state?.let { s -> ObjectOutputStream(StateSnapshotCaptor.getSnapshotFile(this).outputStream()).use { it.writeObject(s) } }
        }

    /**
     * Registers an exit record with reason ANR, the given timestamp and trace. Importance defaults
     * to foreground; the flag test passes IMPORTANCE_CACHED to get a non-prominent incident.
     */
    private fun anrExitInfo(timestamp: Long, importance: Int = IMPORTANCE_FOREGROUND) =
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(timestamp)
                .setImportance(importance)
                .setTraceInputStream(trace.byteInputStream())
                .build()
        )

    /**
     * Turns each incident row into "session status version firstTraceLine hasState". The sequence
     * ends when moveToNext returns false, because takeIf then yields null.
     */
    private fun cachedIncidents(): List<String> =
        DatabaseManager.getInstance().openDatabase()
            .rawQuery("SELECT session_id, status, version, main_thread_data, state FROM anr_incidents", null).use { c ->
                generateSequence { c.takeIf { it.moveToNext() } }
                    .map { "${it.getString(0)} ${it.getInt(1)} ${it.getString(2)} ${it.getString(3).lines().first()} ${!it.isNull(4)}" }
                    .toList()
            }

    @Test
    fun `an ANR exit info in a session's window becomes a cached incident`() {
        // The ANR at 2_000 falls after s1 starts (1_000) and before s2 starts (5_000), so it
        // belongs to s1's window. Only s1 gets a saved State.
        val older = session("s1", 1_000, State().apply { sessionId = "s1" })
        val newer = session("s2", 5_000)
        anrExitInfo(2_000)

        val report = BugServiceLocator.anrMigrator.migrate(app)

        assertEquals(listOf("s1"), report.incidents.map { it.sessionId })
        // Both sessions count as migrated even though only s1 got an incident.
        assertEquals(setOf("s1", "s2"), report.migratedSessions.toSet())
        assertEquals(listOf(2_000L), report.anrExitInfoTimestamps)
        // Status 1, version v2, and a trailing true because s1 had a State snapshot.
        assertEquals(listOf("s1 1 v2 \"main\" prio=5 tid=1 Blocked true"), cachedIncidents())
        assertEquals(trace, File(older, "trace-mig.txt").readText())
        // s2 got no incident, yet it still gets a trace-mig.txt file.
        assertTrue(File(newer, "trace-mig.txt").exists())
    }

    @Test
    fun `an exit info outside the session's window gives no incident`() {
        // The session starts at 5_000, after the ANR at 2_000, so no session window contains the
        // ANR.
        val dir = session("s1", 5_000)
        anrExitInfo(2_000)

        val report = BugServiceLocator.anrMigrator.migrate(app)

        assertEquals(emptyList<Any>(), report.incidents)
        assertEquals(emptyList<Long>(), report.anrExitInfoTimestamps)
        // With no matching ANR, the migrated trace is the session's baseline copy.
        assertEquals("baseline", File(dir, "trace-mig.txt").readText())
        assertEquals(emptyList<String>(), cachedIncidents())
    }

    @Test
    fun `a non-prominent incident migrates only with its flag on`() {
        // The flag is off, so the cached-importance ANR below must not become an incident.
        FeaturesResponseDispatcher.dispatch(JSONObject("""{"bg_anr":{"enabled":false}}"""))
        val off = session("s1", 1_000)
        anrExitInfo(2_000, IMPORTANCE_CACHED)
        val report = BugServiceLocator.anrMigrator.migrate(app)
        assertEquals(emptyList<Any>(), report.incidents)
        // The timestamp is still reported even though no incident was made, and the session gets a
        // trace-vld.txt file.
        assertEquals(listOf(2_000L), report.anrExitInfoTimestamps)
        assertTrue(File(off, "trace-vld.txt").exists())

        FeaturesResponseDispatcher.dispatch(JSONObject("""{"bg_anr":{"enabled":true}}"""))
        // With the flag on, an ANR at 4_000 after s2's start at 3_000 yields exactly one incident,
        // for s2, marked non-prominent.
        session("s2", 3_000)
        anrExitInfo(4_000, IMPORTANCE_CACHED)
        val incident = BugServiceLocator.anrMigrator.migrate(app).incidents.single()
        assertEquals("s2", incident.sessionId)
        assertTrue(incident.isNonProminent)
    }
}
