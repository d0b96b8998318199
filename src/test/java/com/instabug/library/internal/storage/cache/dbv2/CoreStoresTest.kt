/*
 * Exercises the core database wrapper and the core preference delegate after starting the SDK. The
 * first test inserts three session_replay_metadata rows through IBGDbManager. It updates and
 * deletes them with "?" placeholders built by joinToArgs and asArgs. It then checks that the older
 * DatabaseManager sees the same rows. The second test follows one corePref key through its
 * default, a delegated write, persistValue, a second delegate on the same key, and clear.
 */
package com.instabug.library.internal.storage.cache.dbv2

import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreStoresTest {

    @Before
    fun setUp() = Instabug.start(RuntimeEnvironment.getApplication())

    /**
     * Returns the table's rows ordered by suuid as "suuid=status", read from cursor columns 0 and
     * 3 (the expected strings show these hold suuid and status). query, when given, pairs a where
     * clause with its arguments. use closes the cursor once generateSequence meets the end.
     */
    private fun statuses(db: IBGDbManager, query: Pair<String, List<IBGWhereArg>>? = null) =
        db.kQuery("session_replay_metadata", query = query, orderBy = "suuid")!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) + "=" + cursor.getString(3) else null }.toList()
        }

    @Test
    fun `rows go through the one database, selected, updated and deleted with placeholder arguments`() {
        val db = IBGDbManager.getInstance()!!
        listOf("a", "b", "c").forEach { id ->
            db.insert("session_replay_metadata", null, IBGContentValues().apply {
                put("suuid", id, true)
                put("start_time", 1L, true)
                put("partial_id", 2L, true)
                put("status", "RUNNING", true)
            })
        }
        val ids = listOf("a", "c")
        // Only a and c match both the id list and status RUNNING, so the update reports 2 rows.
        // The arguments are the ids from asArgs followed by RUNNING for the last "?", matching the
        // order of the placeholders in the clause.
        assertEquals(2, db.update("session_replay_metadata", IBGContentValues().apply { put("status", "OFFLINE", true) },
            "suuid in ${ids.joinToArgs()} and status = ?", ids.asArgs() + IBGWhereArg("RUNNING", true)))
        // The filter keeps only OFFLINE rows, so b, still RUNNING, is absent.
        assertEquals(listOf("a=OFFLINE", "c=OFFLINE"), statuses(db, "status IN ${listOf("OFFLINE").joinToArgs()}" to listOf("OFFLINE").asArgs()))

        // Deleting a leaves b and c, which both the older API's count and statuses() then see.
        assertEquals(1, db.kDelete("session_replay_metadata", "suuid = ?", listOf(IBGWhereArg("a", true))))
        // The older API works on the same database.
        DatabaseManager.getInstance().openDatabase().query("session_replay_metadata", null, null, null, null, null, "suuid").use {
            assertEquals(2, it.count)
        }
        assertEquals(listOf("b=RUNNING", "c=OFFLINE"), statuses(db))
    }

    @Test
    fun `a core preference is read once, written through, persisted without changing the read value, and cleared`() {
        val first = corePref("core_test_key", 5)
        // value is delegated to first, so every read and write of it goes through that preference.
        var value by first
        assertEquals(5, value)
        value = 7
        assertEquals(7, CoreServiceLocator.getCoreSharedPreferences()!!.getInt("core_test_key", 0))

        // persistValue writes 9 to storage, but value still reads the 7 the delegate holds. A new
        // delegate on the same key reads the stored 9.
        first.persistValue(9)
        assertEquals(7, value)
        val second by corePref("core_test_key", 5)
        assertEquals(9, second)

        // clear removes the key from the core preferences, and the delegate reads its default 5
        // again.
        first.clear()
        assertEquals(5, value)
        assertEquals(false, CoreServiceLocator.getCoreSharedPreferences()!!.contains("core_test_key"))
    }
}
