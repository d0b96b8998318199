/*
 * Robolectric tests that feed APM feature JSON through the features dispatcher and check what the
 * cross-platform feature check and the APM configuration provider then report. Each test starts
 * the SDK first. Each dispatch replaces the whole APM section, so earlier settings don't carry
 * over.
 */
package com.instabug.apm

import com.instabug.apm.di.ApmServiceLocator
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
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApmSettingsTest {

    @Before
    fun setUp() {
        Instabug.start(RuntimeEnvironment.getApplication())
    }

    /**
     * A null section dispatches an empty object; otherwise the JSON goes under the apm key, e.g.
     * {"enabled":true} is sent as {"apm":{"enabled":true}}.
     */
    private fun features(apm: String?) =
        FeaturesResponseDispatcher.dispatch(JSONObject(apm?.let { """{"apm":$it}""" } ?: "{}"))

    @Test
    fun `the cross-platform check is true only for screen loading with every prerequisite on`() {
        features("""{"enabled":true,"screen_loading_available":true}""")
        assertTrue(InternalAPM._isFeatureEnabledCP("screen_loading", "api"))
        assertFalse(InternalAPM._isFeatureEnabledCP("ui_traces", "api"))
        val latch = CountDownLatch(1)
        var result: Pair<Boolean, String>? = null
        // The callback form answers asynchronously, so a latch waits for it, and the captured
        // thread name shows that it ran on the APM executor.
        InternalAPM._isFeatureEnabledCP("screen_loading", "api") {
            result = it to Thread.currentThread().name
            latch.countDown()
        }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertEquals(true to "apm-executor", result)
    }

    @Test
    fun `a failed check logs its first failing prerequisite`() {
        // Each entry pairs a settings section with the log line the check must print; null means
        // no APM section at all.
        mapOf(
            null to "api wasn’t called as the feature seems to be disabled for your company",
            """{"enabled":true,"apm_enabled":false}""" to "Please make sure to enable APM first",
            """{"enabled":true,"auto_ui_trace_enabled":false}""" to "Please make sure to enable Auto UI Traces first",
            """{"enabled":true}""" to "api wasn’t called as the feature seems to be disabled for your company",
            """{"enabled":true,"screen_loading_available":true,"screen_loading_enabled":false}""" to
                "Please make sure to enable Screen Loading first"
        ).forEach { (apm, message) ->
            features(apm)
            // Cleared before each check so the count covers only this check; exactly one match
            // shows that the message was logged once.
            ShadowLog.clear()
            assertFalse(InternalAPM._isFeatureEnabledCP("screen_loading", "api"))
            assertEquals(apm, 1, ShadowLog.getLogsForTag("IBG-APM").count { message in it.msg })
        }
    }

    @Test
    fun `the APM settings come from the features response and go back to defaults without it`() {
        val settings = ApmServiceLocator.getApmConfigurationProvider()
        features("""{"enabled":true,"custom_ui_trace_enabled":false,"ui_trace_limit_per_session":7,"ui_trace_store_limit":9}""")
        assertEquals(listOf(true, true, false, 7, 9), with(settings) {
            listOf(isApmEnabled, isTracingEnabled, isCustomUiTraceEnabled, uiTraceLimitPerSession(), uiTraceStoreLimit())
        })
        // Without an APM section the provider returns its defaults: APM and tracing off, custom UI
        // traces on, and limits of 200 and 1000.
        features(null)
        assertEquals(listOf(false, false, true, 200, 1000), with(settings) {
            listOf(isApmEnabled, isTracingEnabled, isCustomUiTraceEnabled, uiTraceLimitPerSession(), uiTraceStoreLimit())
        })
    }
}
