package com.instabug.apm.uitrace.uihangs

import android.os.Handler
import android.view.Choreographer
import java.util.concurrent.TimeUnit

/** Sums the time the main thread hung (drew no frame) while a UI trace runs. */
internal interface UiHangsHandler {
    /** Microseconds. */
    val hangsDuration: Long

    /** Starts over: clears the sum and watches the frames. */
    fun reset()
    fun stop()
    fun clear()
}

/**
 * Watches frames through the main thread's Choreographer: a gap between two frames longer than
 * [HANG_THRESHOLD_NANOS] counts as a hang.
 */
internal class UiHangsHandlerImpl(private val mainHandler: Handler) : UiHangsHandler, Choreographer.FrameCallback {
    @Volatile
    override var hangsDuration: Long = 0
        private set

    @Volatile
    private var watching = false
    private var lastFrameNanos = 0L

    override fun reset() {
        clear()
        watching = true
        mainHandler.post {
            lastFrameNanos = 0
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!watching) return
        val gap = frameTimeNanos - lastFrameNanos
        if (lastFrameNanos > 0 && gap > HANG_THRESHOLD_NANOS) hangsDuration += TimeUnit.NANOSECONDS.toMicros(gap)
        lastFrameNanos = frameTimeNanos
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun stop() {
        watching = false
        mainHandler.post { Choreographer.getInstance().removeFrameCallback(this) }
    }

    override fun clear() {
        hangsDuration = 0
    }

    private companion object {
        val HANG_THRESHOLD_NANOS = TimeUnit.MILLISECONDS.toNanos(700)
    }
}
