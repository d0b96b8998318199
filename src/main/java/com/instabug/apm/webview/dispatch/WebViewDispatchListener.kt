package com.instabug.apm.webview.dispatch

import android.webkit.WebView

/**
 * Receives the WebView callbacks that [WebViewDispatch] fans out.
 */
internal interface WebViewDispatchListener {
    fun onPageStarted(webView: WebView, url: String?)
    /**
     * A progress of 100 or more is treated as the page going idle by WebViewTraceHandler.
     */
    fun onProgressChanged(webView: WebView, progress: Int)
    fun onPageFinished(webView: WebView)

    /** A page event that carries no data beyond its type code (see TraceEvent). */
    fun onPageEvent(webView: WebView, type: Int)
}
