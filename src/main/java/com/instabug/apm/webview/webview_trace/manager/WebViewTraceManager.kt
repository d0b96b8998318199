package com.instabug.apm.webview.webview_trace.manager

import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler

/** The WebView traces of the UI traces: one listener per UI trace, and the user's switch. */
internal interface WebViewTraceManager {
    fun addListener(listener: WebViewTraceHandler)
    fun removeListener(listener: WebViewTraceHandler)
    /**
     * Drops every listener at once, whatever UI trace it belongs to.
     */
    fun clearListeners()
    fun setEnabled(isEnabled: Boolean)
}
