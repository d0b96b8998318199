package com.instabug.apm.webview.vital

/**
 * Receives the web vitals that the page's script reports through [WebVitalsBridge].
 */
internal interface WebVitalsListener {
    /**
     * These arrive only after the page finished, once the bridge is given a reporter.
     */
    fun onCls(cls: Double)
    fun onLCP(lcp: Double)
    fun onFid(fid: Double)
}

/** The bridge's name for the same contract, so a reporter can be handed to the bridge. */
internal typealias WebViewVitalsEvents = WebVitalsListener
