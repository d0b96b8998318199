/*
 * Recognises a begin, start, end sequence of trace events and, once complete, yields the start
 * event with its flag set. Begin moves to in progress. A start while in progress then waits for a
 * vital, and an end carrying a finished view event completes the trace. Other events reset the
 * flow unless a trace is active. processEvent returns false exactly when the state moves to
 * awaiting-vital or completed, which makes CompositeFlow stop passing that event to later flows.
 */
package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.TraceEvent
import com.instabug.apm.webview.webview_trace.model.event.ViewEvent

internal class TraceFlow : WebViewFlow {

    override val isComplete: Boolean
        get() = state == STATE_COMPLETED

    override val result: TraceEvent?
        get() = lastEvent?.takeIf { isComplete }

    private var lastEvent: TraceEvent? = null
    private var state: Byte = STATE_UNINITIALIZED

    override fun processEvent(event: TraceEvent): Boolean = when (event.type) {
        TraceEvent.TYPE_BEGIN -> begin()
        TraceEvent.TYPE_START -> onStartEvent(event)
        TraceEvent.TYPE_END -> onEndEvent(event)
        else -> resetIfInactive()
    }

    private fun onStartEvent(event: TraceEvent): Boolean {
        // A start in the initialized, awaiting-vital or completed state jumps straight to
        // completed, with this start as the result; the very first start only initializes.
        state = when (state) {
            STATE_IN_PROGRESS -> STATE_AWAITING_VITAL
            STATE_UNINITIALIZED -> {
                reset()
                return true
            }
            else -> STATE_COMPLETED
        }
        lastEvent = event.copyWithFlag(true)
        return false
    }

    private fun onEndEvent(event: TraceEvent): Boolean
    {
        // An end that is not a finished view, or that arrives in any other state, discards the
        // trace, including a completed one, so the result becomes null.
        if (state == STATE_AWAITING_VITAL && event.isFinishedView) {
            state = STATE_COMPLETED
            return false
        }

        reset()
        return true
    }

    private fun begin(): Boolean {
        state = STATE_IN_PROGRESS
        lastEvent = null
        return true
    }

    private fun resetIfInactive(): Boolean {
        if (state != STATE_IN_PROGRESS && state != STATE_AWAITING_VITAL)
            reset()
        return true
    }

    private fun reset() {
        state = STATE_INITIALIZED
        lastEvent = null
    }

    /**
     * Unfinished view events and non-view events never count as the awaited end.
     */
    private val TraceEvent.isFinishedView: Boolean get() = this is ViewEvent && !this.isUnfinished

    companion object {
            private const val STATE_UNINITIALIZED: Byte = 0
            private const val STATE_INITIALIZED: Byte = 1
            private const val STATE_IN_PROGRESS: Byte = 2
            private const val STATE_AWAITING_VITAL: Byte = 3
            private const val STATE_COMPLETED: Byte = 4
    }
}
