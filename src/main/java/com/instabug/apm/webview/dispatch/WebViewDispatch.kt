package com.instabug.apm.webview.dispatch

import android.webkit.WebView
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Entry points for the host app's WebViewClient and WebChromeClient, called on the main thread
 * from the callbacks of the same names; each call reaches every registered listener.
 */
object WebViewDispatch {

    /**
     * Copy-on-write so a listener may unregister while an event is being delivered.
     */
    private val listeners = CopyOnWriteArraySet<WebViewDispatchListener>()

    internal fun register(listener: WebViewDispatchListener) {
        listeners.add(listener)
    }

    internal fun unregister(listener: WebViewDispatchListener) {
        listeners.remove(listener)
    }

    /**
     * url may be null and is passed on as it came.
     */
    @JvmStatic
    fun onPageStarted(webView: WebView, url: String?) = listeners.forEach { it.onPageStarted(webView, url) }

    /**
     * A committed page is reported as the begin event.
     */
    @JvmStatic
    fun onPageCommitVisible(webView: WebView) = pageEvent(webView, TraceEvent.TYPE_BEGIN)

    @JvmStatic
    fun onProgressChanged(webView: WebView, progress: Int) =
        listeners.forEach { it.onProgressChanged(webView, progress) }

    @JvmStatic
    fun onPageFinished(webView: WebView) = listeners.forEach { it.onPageFinished(webView) }

    /** Errors of sub-resources leave the page loading, so only the main frame's count. */
    @JvmStatic
    fun onReceivedError(webView: WebView, isForMainFrame: Boolean) {
        if (isForMainFrame) pageEvent(webView, TraceEvent.TYPE_ERROR)
    }

    @JvmStatic
    fun onReceivedHttpError(webView: WebView, isForMainFrame: Boolean) {
        if (isForMainFrame) pageEvent(webView, TraceEvent.TYPE_HTTP_ERROR)
    }

    /**
     * No frame check here, as no frame flag is given.
     */
    @JvmStatic
    fun onRenderProcessGone(webView: WebView) = pageEvent(webView, TraceEvent.TYPE_RENDER_GONE)

    /** From shouldOverrideUrlLoading: a new navigation is pending. */
    @JvmStatic
    fun onNavigationRequested(webView: WebView) = pageEvent(webView, TraceEvent.TYPE_PENDING)

    /**
     * All page events go through one listener method and are told apart by type.
     */
    private fun pageEvent(webView: WebView, type: Int) = listeners.forEach { it.onPageEvent(webView, type) }
}
