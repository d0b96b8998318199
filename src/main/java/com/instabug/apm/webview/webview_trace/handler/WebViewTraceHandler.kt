package com.instabug.apm.webview.webview_trace.handler

import android.webkit.WebView
import com.instabug.apm.webview.dispatch.WebViewDispatchListener
import com.instabug.apm.webview.vital.WebVitalsBridge
import com.instabug.apm.webview.webview_trace.model.event.PageEvent
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent
import com.instabug.apm.webview.webview_trace.model.event.ViewEvent
import com.instabug.library.factory.ParameterizedFactory
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

/**
 * Turns the WebView callbacks of one UI trace into trace events. Each WebView gets a session id,
 * the key of its traces, and a position in the order it was first seen.
 * Callbacks come on the main thread; the repository is reached on [executor].
 */
internal class WebViewTraceHandler(
    private val uiTraceId: Long,
    private val repository: WebViewTraceRepository,
    private val reporterFactory: ParameterizedFactory<WebVitalsReporter, Long>,
    private val executor: Executor
) : WebViewDispatchListener {

    private class Session(val id: Long, val position: Int) {
        /**
         * Reset on each page start, so a finish reports this page's progress and not the last
         * page's.
         */
        var progress = 0
        /**
         * Stays null when attaching fails, so the next page start tries again. Once attached, it
         * is kept for later pages.
         */
        var bridge: WebVitalsBridge? = null
    }

    /**
     * Weak keys let a collected WebView drop its session without an explicit removal.
     */
    private val sessions = WeakHashMap<WebView, Session>()

    override fun onPageStarted(webView: WebView, url: String?) {
        val session = sessionOf(webView)
        session.progress = 0
        if (session.bridge == null)
            session.bridge = WebVitalsBridge().takeIf { it.attachJavascriptInterface(webView) }
        post(session.id, PageEvent(TraceEvent.TYPE_START, session.position, uiTraceId, url))
    }

    override fun onProgressChanged(webView: WebView, progress: Int) {
        val session = sessionOf(webView)
        session.progress = progress
        // Progress of 100 or more is posted as idle instead of progress.
        onPageEvent(webView, if (progress >= 100) TraceEvent.TYPE_IDLE else TraceEvent.TYPE_PROGRESS)
    }

    override fun onPageFinished(webView: WebView) {
        val session = sessionOf(webView)
        // Vitals go to a reporter made for this session id, the same key as the page's events.
        post(session.id, ViewEvent(session.position, session.progress))
        session.bridge?.loadWebVitals(webView, reporterFactory.create(session.id))
    }

    override fun onPageEvent(webView: WebView, type: Int) {
        val session = sessionOf(webView)
        post(session.id, PageEvent(type, session.position, uiTraceId))
    }

    /** Finishes and stores every trace of this UI trace. */
    fun complete() {
        executor.execute { repository.removeTracesFor(uiTraceId) }
    }

    private fun sessionOf(webView: WebView): Session =
        sessions.getOrPut(webView) { Session(nextSessionId.incrementAndGet(), sessions.size) }

    private fun post(sessionId: Long, event: TraceEvent) {
        // The repository is reached only through the executor, never directly from a callback.
        executor.execute { repository.onEvent(sessionId, event) }
    }

    private companion object {
        /**
         * Shared by every handler, so session ids differ across UI traces within the process.
         */
        val nextSessionId = AtomicLong()
    }
}
