/*
 * Tracks whether a WebView page is stopped, idle or pending, and reports complete only while it is
 * pending. A pending event takes effect only once the page has left the stopped state, so the path
 * to completion is idle and then pending. Start, error, HTTP error and render-gone events force
 * the stopped state, and any other event stops the page unless it is idle. Every event is accepted
 * and no result is ever produced.
 */
package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.TraceEvent

/**
 * Flow that tracks page state
 *
 * Starts in the stopped state and is complete while the page is pending.
 * Always returns true (non-blocking).
 */
internal class PageStateFlow : WebViewFlow {

    override val isComplete: Boolean
        get() = state == STATE_PENDING


    private var state: Byte = STATE_STOPPED

    override fun processEvent(event: TraceEvent): Boolean {
        when (event.type) {
            TraceEvent.TYPE_START, TraceEvent.TYPE_ERROR, TraceEvent.TYPE_HTTP_ERROR, TraceEvent.TYPE_RENDER_GONE -> setPageStopped()
            TraceEvent.TYPE_IDLE -> setPageIdle()
            TraceEvent.TYPE_PENDING -> setPagePending()
            else -> resetIfNotIdle()
        }
        return true
    }

    override val result: TraceEvent?
        get() = null

    private fun setPagePending() {
        // From stopped, pending is ignored: start then pending leaves the flow incomplete, while
        // start, idle, pending completes it.
        if (state != STATE_STOPPED)
            state = STATE_PENDING
    }

    private fun setPageIdle() {
        state = STATE_IDLE
    }

    private fun setPageStopped() {
        state = STATE_STOPPED
    }

    /**
     * Idle survives unrelated events but pending does not, because any other event type moves
     * pending back to stopped.
     */
    private fun resetIfNotIdle() {
        if (state != STATE_IDLE) setPageStopped()
    }
    private companion object {
        private const val STATE_IDLE: Byte      = 1
        private const val STATE_PENDING: Byte   = 2
        private const val STATE_STOPPED: Byte   = 0

    }
}
