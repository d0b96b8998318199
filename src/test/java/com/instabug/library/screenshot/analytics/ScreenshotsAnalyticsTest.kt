/*
 * Checks the counting of screenshot analytics. Events posted to ScreenshotsAnalyticsEventBus
 * update the holder, and ScreenShotAnalyticsMapper turns it into JSON with stc, sdc and an e map
 * from error code to count. setUp turns session replay and REPRO_STEPS on, then posts a ResetEvent
 * so counts left by earlier tests do not carry over.
 */
package com.instabug.library.screenshot.analytics

import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.screenshot.analytics.AnalyticsEvent.ScreenshotEvent
import com.instabug.library.sessionreplay.SessionReplayDependencies
import com.instabug.library.settings.SettingsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenshotsAnalyticsTest {

    @Before
    fun setUp() {
        Instabug.start(RuntimeEnvironment.getApplication())
        SessionReplayDependencies.featureConfigurations.updateFromJson("""{"session_replay":{"enabled":true}}""")
        SettingsManager.getInstance().setFeatureAvailable("REPRO_STEPS", true)
        ScreenshotsAnalyticsEventBus.post(AnalyticsEvent.ResetEvent)
    }

    private fun post(vararg events: AnalyticsEvent) = events.forEach(ScreenshotsAnalyticsEventBus::post)

    /**
     * Returned as a string; the expected values are built through JSONObject.toString so their key
     * order matches the mapper's output.
     */
    private fun analytics(): String =
        ScreenShotAnalyticsMapper().map(CoreServiceLocator.getScreenshotsAnalyticsHolder()!!.getAnalytics()).toString()

    @Test
    fun `captures, drops and error codes are counted until a reset`() {
        post(
            ScreenshotEvent.ScreenshotCapturedEvent, ScreenshotEvent.ScreenshotCapturedEvent,
            ScreenshotEvent.ScreenshotDroppedEvent, AnalyticsEvent.ScreenshotCaptureError("583", null),
        )
        // Two captures, one drop and one error code give stc 2, sdc 1 and a count of 1 for that
        // code.
        assertEquals(JSONObject("""{"stc":2,"sdc":1,"e":{"583":1}}""").toString(), analytics())
        post(AnalyticsEvent.ResetEvent)
        // The reset zeroes both counters and empties the error map.
        assertEquals("""{"stc":0,"sdc":0,"e":{}}""", analytics())
    }

    @Test
    fun `a feature turned off counts once and hides the captures when screenshots are off`() {
        SettingsManager.getInstance().setFeatureAvailable("REPRO_STEPS", false)
        // The capture counts. Two configuration changes with REPRO_STEPS off add only 1 to a
        // single code, not 2.
        post(ScreenshotEvent.ScreenshotCapturedEvent, ScreenshotEvent.OnConfigurationChanged, ScreenshotEvent.OnConfigurationChanged)
        assertEquals(JSONObject("""{"stc":1,"sdc":0,"e":{"587":1}}""").toString(), analytics())

        // The repro setting from handle, followed by another configuration change, clears the
        // capture count and adds a second code while keeping the first.
        SessionReplayDependencies.featureConfigurations.handle(mapOf(4 to 1))
        post(ScreenshotEvent.OnConfigurationChanged)
        assertEquals(JSONObject("""{"stc":0,"sdc":0,"e":{"587":1,"5862":1}}""").toString(), analytics())
    }
}
