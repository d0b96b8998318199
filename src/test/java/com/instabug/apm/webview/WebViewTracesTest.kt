/*
 * Each test works the same way: it starts an activity, so a UI trace runs, and feeds page
 * callbacks to WebViews through WebViewDispatch. It then ends the trace by pausing and inspects
 * the apm_webview_traces rows. setUp dispatches a features response with WebViews on, then turns
 * the manager on and drains both executors. `drain` is called after every step that queues work,
 * because rows only appear once the "ui-traces" and "apm-webview-executor" queues are empty.
 * `query` flattens rows to strings joined with "|", so the expected values in the tests are simple
 * lists.
 */
package com.instabug.apm.webview

import android.app.Activity
import android.os.Build
import android.util.Log
import android.webkit.WebView
import com.instabug.apm.di.ApmServiceLocator
import com.instabug.apm.webview.dispatch.WebViewDispatch
import com.instabug.apm.webview.vital.WebVitalsBridge
import com.instabug.library.Instabug
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** The jobs of the WebView traces, through the chain that ApmServiceLocator builds. */
@RunWith(RobolectricTestRunner::class)
class WebViewTracesTest {

    private val manager get() = ApmServiceLocator.getWebViewTraceManager()

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        Instabug.start(RuntimeEnvironment.getApplication())
        features()
        manager.setEnabled(true)
        drain()
    }

    /**
     * The JSON is built as text. A non-empty `apm` fragment must begin with a comma. A null
     * `webViews` leaves out the whole "ui" key, giving
     * `{"apm":{"enabled":true,"screen_loading_available":true}}`.
     */
    private fun features(webViews: String? = """{"enabled":true}""", apm: String = "") = FeaturesResponseDispatcher.dispatch(
        JSONObject("""{"apm":{"enabled":true,"screen_loading_available":true$apm${webViews?.let { ""","ui":{"webviews":$it}""" } ?: ""}}}""")
    )

    private fun drain() = repeat(2) {
        listOf("ui-traces", "apm-webview-executor").forEach { ApmServiceLocator.getSingleThreadExecutor(it).submit {}.get() }
    }

    /**
     * The drain makes sure the screen's UI trace has started before any WebView callbacks arrive.
     */
    private fun screen() = Robolectric.buildActivity(Activity::class.java).setup().also { drain() }

    private fun ActivityController<Activity>.end() {
        pause()
        drain()
    }

    private fun ActivityController<Activity>.webView(js: Boolean = true) = WebView(get()).apply { settings.javaScriptEnabled = js }

    /**
     * Each call simulates one page: it starts, reaches the given progress and finishes, and then
     * the queues are drained.
     */
    private fun WebView.load(url: String, progress: Int = 100) {
        WebViewDispatch.onPageStarted(this, url)
        WebViewDispatch.onProgressChanged(this, progress)
        WebViewDispatch.onPageFinished(this)
        drain()
    }

    private fun query(sql: String): List<String> = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" } else null }.toList()
    }

    private fun rows(columns: String = "ui_trace_id, url, position, partial") =
        query("SELECT $columns FROM apm_webview_traces ORDER BY position, id")

    private fun uiTraceIds() = query("SELECT id FROM apm_ui_traces ORDER BY id")

    @Test
    fun `the features response stores the WebView settings and clears them when they are absent`() {
        features("""{"enabled":true,"limit_per_request":10,"store_limit":20,"max_callback_threshold_ms":500,"partial_enabled":true,"partial_percentage":0.5}""")
        val prefs = ApmServiceLocator.getApmPreferences()
        val keys = listOf("feature_enabled", "request_limit", "store_limit", "max_callback_threshold", "partial_feature_enabled", "partial_view_percentage")
            .map { "key_web_view_trace_$it" }
        // The six settings land in the APM preferences under the key_web_view_trace_ prefix, with
        // the percentage stored as the float 0.5f.
        assertEquals(listOf(true, 10, 20, 500, true, 0.5f), keys.map { prefs.all[it] })
        // Without the "ui" key, all six keys are removed from the preferences rather than keeping
        // their earlier values.
        features(null)
        assertEquals(List(6) { null }, keys.map { prefs.all[it] })
    }

    @Test
    fun `nothing is captured without WebView support or the backend flag`() {
        // There are two cases: the backend says WebView traces are not supported, and the WebView
        // flag itself is off.
        for ((webViews, apm) in listOf("""{"enabled":true}""" to ""","webview_trace_supported":false""", """{"enabled":false}""" to "")) {
            features(webViews, apm)
            screen().apply { webView().load("https://example.com/") }.end()
        }
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun `the SDK switch wipes stored traces and unregisters listeners, unless a prerequisite fails`() {
        screen().apply { webView().load("https://a.example/") }.end()
        // With Screen Loading turned off, turning the feature off is refused. An error is logged
        // and the stored row survives.
        features(apm = ""","screen_loading_enabled":false""")
        manager.setEnabled(false)
        drain()
        assertEquals(1, rows().size)
        assertTrue(ShadowLog.getLogsForTag("IBG-APM").any { it.type == Log.ERROR && "enable Screen Loading first" in it.msg })
        features()
        val running = screen()
        // Once the prerequisites hold, turning the feature off wipes the rows. The screen that was
        // already running keeps no listener afterwards, so its later load is not stored.
        manager.setEnabled(false)
        manager.setEnabled(true)
        drain()
        assertEquals(emptyList<String>(), rows())
        running.apply { webView().load("https://b.example/") }.end()
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun `each UI trace's handler hears the WebViews only while its trace runs`() {
        val first = screen()
        val webView = first.webView()
        webView.load("https://a.example/")
        first.end()
        // This load comes after the first trace ended, so no handler hears it and no row is
        // written for it.
        webView.load("https://late.example/")
        screen().apply { webView().load("https://b.example/") }.end()
        // The two UI trace ids come back in id order, matching the two screens.
        val (a, b) = uiTraceIds()
        assertEquals(listOf("$a|https://a.example/|0|0", "$b|https://b.example/|0|0"), rows())
    }

    @Test
    fun `finished pages are stored under their UI trace, newest kept to the store limit`() {
        features("""{"enabled":true,"store_limit":2}""")
        // Three pages load under a store limit of 2, so only two rows remain.
        screen().apply { listOf("a", "b", "c").forEach { webView().load("https://$it.example/") } }.end()
        assertEquals(2, rows().size)
        screen().apply { webView().load("https://d.example/") }.end()
        // The newest page is kept under the second UI trace's id, and the table stays at two rows.
        assertEquals(listOf("${uiTraceIds()[1]}|https://d.example/"), rows("ui_trace_id, url").filter { "d.example" in it })
        assertEquals(2, rows().size)
    }

    @Test
    fun `the end of the UI trace stores the traces still open`() {
        val screen = screen()
        screen.webView().load("https://a.example/")
        // A finished page stays open and is not stored until its UI trace ends or a new page
        // starts.
        assertEquals(emptyList<String>(), rows())
        screen.end()
        assertEquals(listOf("${uiTraceIds().single()}|https://a.example/|0|0"), rows())
    }

    @Test
    fun `a new page after a finished one stores the first trace and opens the next`() {
        val screen = screen()
        val webView = screen.webView()
        webView.load("https://a.example/")
        // The second page on the same WebView stores the first page's trace right away. The second
        // page stays open until the screen ends.
        webView.load("https://b.example/")
        assertEquals(listOf("https://a.example/"), rows("url"))
        screen.end()
        assertEquals(listOf("https://a.example/", "https://b.example/"), rows("url"))
    }

    @Test
    fun `a page whose callbacks come within the threshold is stored with its whole load, though that is longer`() {
        features("""{"enabled":true,"max_callback_threshold_ms":300}""")
        val screen = screen()
        val webView = screen.webView()
        WebViewDispatch.onPageStarted(webView, "https://slow.example/")
        // Callbacks come 100 ms apart, under the 300 ms threshold. The five sleeps alone make the
        // whole load last at least 500 ms, which the check below reads as at least 500_000.
        listOf(20, 40, 60, 80, 100).forEach {
            Thread.sleep(100)
            WebViewDispatch.onProgressChanged(webView, it)
        }
        WebViewDispatch.onPageFinished(webView)
        screen.end()
        val (url, duration) = rows("url, duration").single().split("|")
        assertEquals("https://slow.example/", url)
        assertTrue(duration.toLong() >= 500_000)
    }

    @Test
    fun `positions from 5 on, and unfinished pages below the partial percentage, are not stored`() {
        // Trace by position: a at 0 reaches only 40%, under half, so it is not stored. b at 1
        // reaches 60% and is stored with partial = 1. The four loads of c take positions 2 to 5,
        // and 5 is not stored.
        features("""{"enabled":true,"partial_enabled":true,"partial_percentage":0.5}""")
        screen().apply {
            webView().load("https://a.example/", progress = 40)
            webView().load("https://b.example/", progress = 60)
            repeat(4) { webView().load("https://c.example/") }
        }.end()
        assertEquals(listOf("1|1", "2|0", "3|0", "4|0"), rows("position, partial"))
    }

    @Test
    fun `the page's web vitals reach its trace through the bridge, which needs JavaScript and API 26`() {
        val screen = screen()
        val webView = screen.webView()
        WebViewDispatch.onPageStarted(webView, "https://a.example/")
        WebViewDispatch.onProgressChanged(webView, 100)
        WebViewDispatch.onPageFinished(webView)
        // Finishing a page with JavaScript on evaluates a script that includes "web-vitals" and
        // registers the IBGVitals bridge.
        assertTrue("web-vitals" in shadowOf(webView).lastEvaluatedJavascript)
        (shadowOf(webView).getJavascriptInterface("IBGVitals") as WebVitalsBridge).apply {
            onCls(0.1)
            // The stored values match cls kept as 0.1, while lcp and fid are multiplied by 1000:
            // 2.5 becomes 2500.0 and 0.5 becomes 500.0.
            onLCP(2.5)
            onFid(0.5)
        }
        drain()
        val noJavaScript = screen.webView(js = false)
        WebViewDispatch.onPageStarted(noJavaScript, "https://b.example/")
        val oldOs = screen.webView()
        // SDK_INT is lowered to 25 only while oldOs starts its page, then raised again to 35.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        WebViewDispatch.onPageStarted(oldOs, "https://c.example/")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        // Neither the WebView without JavaScript nor the one started at API 25 gets the bridge or
        // the script.
        listOf(noJavaScript, oldOs).forEach {
            WebViewDispatch.onPageFinished(it)
            assertNull(shadowOf(it).getJavascriptInterface("IBGVitals"))
            assertNull(shadowOf(it).lastEvaluatedJavascript)
        }
        screen.end()
        // Rows are ordered by position, so the first row belongs to page a, the one that received
        // the vitals.
        val vitals = JSONObject(rows("vitals").first())
        assertEquals(listOf(0.1, 2500.0, 500.0), listOf("cls", "lcp_mus", "fid_mus").map(vitals::getDouble))
    }
}
