/*
 * Checks how the proactive_reporting part of a features response is parsed and stored in the
 * bug-reporting preferences. It also checks how the config provider combines those values with SDK
 * overrides. The setup sets the availability override to false and both gap overrides to 0, so
 * each test first sees the backend values alone.
 */
package com.instabug.bug.proactivereporting.configs

import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.preferences.prefs
import com.instabug.library.Instabug
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProactiveReportingConfigTest {
    private val store = BugServiceLocator.getProactiveReportingConfigProvider()

    @Before
    fun start() {
        Instabug.start(RuntimeEnvironment.getApplication())
        store.availabilityOverride = false
        // With the gap overrides at 0, modalsGap and detectionGap return the stored backend
        // values, as the first test checks.
        store.modalsGapOverride = 0
        store.detectionGapOverride = 0
    }

    private fun dispatch(configs: String) =
        FeaturesResponseDispatcher.dispatch(JSONObject("""{"proactive_reporting":$configs}"""))

    @Test
    fun `the features response stores the configs in the bug-reporting preferences`() {
        dispatch("""{"enabled":true,"drop_logs":true,"modals_gap":60,"detection_gap":3}""")

        val file = prefs!!
        assertTrue(file.getBoolean("proactive_reporting_be_availability", false))
        assertTrue(file.getBoolean("proactive_reporting_should_drop_logs", false))
        assertEquals(60L, file.getLong("proactive_reporting_modals_gap", 0))
        assertEquals(3L, file.getLong("proactive_reporting_detection_gap", 0))
        assertEquals(60L, store.modalsGap)
        assertEquals(3L, store.detectionGap)
    }

    @Test
    fun `a null config changes nothing and a missing key gives its default`() {
        dispatch("""{"enabled":true,"drop_logs":true,"modals_gap":60,"detection_gap":3}""")
        // A null config leaves the earlier modals gap of 60 in place.
        ProactiveReportingConfigParser.handle(null)
        assertEquals(60L, prefs!!.getLong("proactive_reporting_modals_gap", 0))

        // Only enabled is given, so drop_logs falls back to false, modals_gap to 86_400 and
        // detection_gap to 5, and these defaults are stored.
        dispatch("""{"enabled":true}""")
        assertTrue(store.proactiveReportingBEAvailability)
        assertFalse(store.shouldDropLogs)
        assertEquals(86_400L, store.modalsGap)
        assertEquals(5L, prefs!!.getLong("proactive_reporting_detection_gap", 0))
    }

    @Test
    fun `the SDK overrides win when set`() {
        dispatch("""{"enabled":true,"modals_gap":60,"detection_gap":3}""")
        // The backend says enabled but the availability override is false, so the feature stays
        // off.
        assertFalse(store.isEnabled)
        store.availabilityOverride = true
        store.modalsGapOverride = 10
        store.detectionGapOverride = 1
        assertTrue(store.isEnabled)
        assertEquals(10L, store.modalsGap)
        assertEquals(1L, store.detectionGap)

        // The override is now true but the backend turns the feature off, so isEnabled is false
        // again; both must be on.
        dispatch("""{"enabled":false}""")
        assertFalse(store.isEnabled)
    }
}
