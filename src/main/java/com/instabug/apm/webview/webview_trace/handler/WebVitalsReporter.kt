/*
 * Turns web vital callbacks into WebVitalEvents and posts each one onto the executor, which
 * forwards it to the repository under the fixed sessionId.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.vital.WebVitalsListener
import com.instabug.apm.webview.webview_trace.model.event.WebVitalEvent
import java.util.concurrent.Executor

internal class WebVitalsReporter(
    private val sessionId: Long,
    private val repository: WebViewTraceRepository,
    private val executor: Executor
) : WebVitalsListener {

    private fun postEvent(webVitalEvent: WebVitalEvent) {
        executor.execute { repository.onEvent(sessionId, webVitalEvent) }
    }

    override fun onCls(cls: Double) {
        postEvent(WebVitalEvent("cls", cls))
    }

    override fun onLCP(lcp: Double) {
        // The value is scaled by 1000, so an lcp of 2.5 is sent as 2500.0, while cls is sent
        // unscaled.
        postEvent(WebVitalEvent("lcp_mus", lcp * 1000))
    }

    override fun onFid(fid: Double) {
        postEvent(WebVitalEvent("fid_mus", fid * 1000))
    }
}
