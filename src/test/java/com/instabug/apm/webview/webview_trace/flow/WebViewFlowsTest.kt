/*
 * Robolectric tests that feed PageEvent, ViewEvent and WebVitalEvent sequences straight into
 * TraceFlow, IdleTimeoutFlow and PageStateFlow. After each event the tests check the Boolean that
 * `processEvent` returns, then `isComplete` and `result`. TraceFlow is checked for how a pending
 * start ends a trace. IdleTimeoutFlow is checked for a callback that arrives past the threshold,
 * set through a WebViewTraceConfiguration on its own preferences file. PageStateFlow is checked
 * for when a page counts as complete.
 */
package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.configuration.ApmConfigurationProviderImpl
import com.instabug.apm.configuration.SharedPreferencesPropertyFactory
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfiguration
import com.instabug.apm.webview.webview_trace.model.event.PageEvent
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent.Companion.TYPE_BEGIN
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent.Companion.TYPE_ERROR
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent.Companion.TYPE_IDLE
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent.Companion.TYPE_PENDING
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent.Companion.TYPE_START
import com.instabug.apm.webview.webview_trace.model.event.ViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebVitalEvent
import com.instabug.library.util.LimitConstraintApplier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebViewFlowsTest {

    private fun page(type: Int, url: String? = null) = PageEvent(type, 0, 1L, url)

    /**
     * Returns the `processEvent` result of each event, in the order the events were fed.
     */
    private fun TraceFlow.feed(vararg events: TraceEvent) =
        events.map { processEvent(it) }

    @Test
    fun `a start while a page is in progress awaits a finished view, which ends the trace with that start`() {
        val flow = TraceFlow()
        // The second start arrives after a begin, while the first page is still in progress.
        // Unlike the first two events, it returns false, and the flow is not complete yet.
        assertEquals(listOf(true, true, false), flow.feed(page(TYPE_START, "a"), page(TYPE_BEGIN), page(TYPE_START, "b")))
        assertFalse(flow.isComplete)
        // A view at 100 completes the flow. Its result is the waiting start "b", marked as
        // finishing the trace and completed.
        assertFalse(flow.processEvent(ViewEvent(0, 100)))
        val result = flow.result as PageEvent
        assertTrue(flow.isComplete && result.finishesTrace && result.isCompleted)
        assertEquals("b", result.url)
    }

    @Test
    fun `an unfinished view or a finish while in progress resets, and the next start ends the trace`() {
        val awaiting = TraceFlow()
        awaiting.feed(page(TYPE_START), page(TYPE_BEGIN), page(TYPE_START))
        // A view at only 60 while a start is waiting returns true and leaves the flow incomplete.
        assertTrue(awaiting.processEvent(ViewEvent(0, 60)))
        val inProgress = TraceFlow()
        inProgress.feed(page(TYPE_START), page(TYPE_BEGIN))
        // A view at 100 with no waiting start also returns true without completing.
        assertTrue(inProgress.processEvent(ViewEvent(0, 100)))
        for (flow in listOf(awaiting, inProgress)) {
            assertFalse(flow.isComplete)
            // In both flows, the next start then returns false and becomes the result.
            assertFalse(flow.processEvent(page(TYPE_START, "c")))
            assertEquals("c", (flow.result as PageEvent).url)
        }
    }

    @Test
    fun `a callback later than the threshold completes the trace only until the next one`() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("flows", 0)
        // The configuration uses its own "flows" preferences with a 50 ms threshold, so the 80 ms
        // sleep goes past it.
        val configurations = WebViewTraceConfiguration(
            ApmConfigurationProviderImpl(prefs), LimitConstraintApplier(), SharedPreferencesPropertyFactory(prefs)
        ).apply { setMaxCallbackThresholdMs(50) }
        val flow = IdleTimeoutFlow(configurations)
        assertTrue(flow.processEvent(page(TYPE_START)))
        Thread.sleep(80)
        // The vital event that arrives after the gap still returns true. The idle page that
        // follows completes the flow.
        assertTrue(flow.processEvent(WebVitalEvent("cls", 0.1)))
        val late = page(TYPE_IDLE)
        assertFalse(flow.processEvent(late))
        assertTrue(flow.isComplete)
        assertTrue(flow.result!!.run { type == TYPE_IDLE && finishesTrace })
        // The next page event starts over: completion and the result are both cleared.
        assertTrue(flow.processEvent(page(TYPE_PENDING)))
        assertFalse(flow.isComplete)
        assertNull(flow.result)
    }

    @Test
    fun `a page is complete once pending after idle, never while stopped`() {
        val flow = PageStateFlow()
        // A pending event on its own does not complete the page.
        flow.processEvent(page(TYPE_PENDING))
        assertFalse(flow.isComplete)
        // Idle, begin, a view at 100 and then pending each return true, and together they complete
        // the page without setting any result.
        listOf(page(TYPE_IDLE), page(TYPE_BEGIN), ViewEvent(0, 100), page(TYPE_PENDING)).forEach { assertTrue(flow.processEvent(it)) }
        assertTrue(flow.isComplete)
        assertNull(flow.result)
        // After an error, a pending event no longer completes the page.
        listOf(page(TYPE_ERROR), page(TYPE_PENDING)).forEach { flow.processEvent(it) }
        assertFalse(flow.isComplete)
    }
}
