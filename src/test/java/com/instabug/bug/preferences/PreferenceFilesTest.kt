/*
 * Checks properties made by createProperty across the library start: before start, writes are not
 * kept, reads return the default, and the survey preferences are null. After start, values persist
 * in the "instabug_bug_reporting" file, and the survey getSharedPreferences gives the
 * "instabug_survey" file.
 */
package com.instabug.bug.preferences

import com.instabug.library.*
import com.instabug.survey.preferences.getSharedPreferences
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.LooperMode

/** Its own looper mode gives it a sandbox where the library has not started yet. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.LEGACY)
class PreferenceFilesTest {
    @Test
    fun defaultsBeforeTheStartThenValuesPersistInTheirNamedFiles() {
        var gap by createProperty("key_test_gap" to 5L)
        gap = 9L
        val beforeStart by createProperty("key_test_gap" to 5L)
        // The 9 written before the start was not kept, so a new property still reads the default
        // 5.
        assertEquals(5L, beforeStart)
        assertNull(getSharedPreferences())

        val app = RuntimeEnvironment.getApplication()
        Instabug.start(app)
        gap = 7L
        assertEquals(7L, app.getSharedPreferences("instabug_bug_reporting", 0).getLong("key_test_gap", 0))
        val afterStart by createProperty("key_test_gap" to 5L)
        assertEquals(7L, afterStart)
        getSharedPreferences()!!.edit().putString("key", "value").commit()
        assertEquals("value", app.getSharedPreferences("instabug_survey", 0).getString("key", null))
    }
}
