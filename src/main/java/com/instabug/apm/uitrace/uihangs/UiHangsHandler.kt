package com.instabug.apm.uitrace.uihangs

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Printer
import java.util.concurrent.TimeUnit

/** Sums the time the main thread hung while a UI trace runs. */
internal interface UiHangsHandler {
    /** Microseconds. */
    val hangsDuration: Long

    /** Starts over: clears the sum and watches the main thread. */
    fun reset()
    /**
     * Stops watching; the sum is kept until reset or clear.
     */
    fun stop()
    fun clear()
}

internal class UiHangsHandlerImpl(private val mainHandler: Handler) : UiHangsHandler {
    /**
     * Written by onHang on the main thread and by whichever thread calls reset or clear.
     */
    @Volatile
    override var hangsDuration: Long = 0
        private set

    override fun reset() {
        // Cleared at once on the caller's thread; watching starts only when the main thread runs
        // the post.
        clear()
        mainHandler.post { MainThreadMessages.add(this) }
    }

    override fun stop() {
        mainHandler.post { MainThreadMessages.remove(this) }
    }

    override fun clear() {
        hangsDuration = 0
    }

    fun onHang(durationMicros: Long) {
        hangsDuration += durationMicros
    }
}

/**
 * Times each message the main looper runs, through its message logging, while a UI trace is
 * watched; one that runs longer than [HANG_THRESHOLD_MILLIS] is a hang. Used on the main thread only.
 */
private object MainThreadMessages : Printer {
    /**
     * Compared in uptime milliseconds; 700 ms or less is no hang. E.g. a 900 ms message adds
     * 900_000 µs.
     */
    private const val HANG_THRESHOLD_MILLIS = 700
    private val watchers = mutableSetOf<UiHangsHandlerImpl>()
    private var messageStart = 0L

    fun add(watcher: UiHangsHandlerImpl) {
        // Installed with the first watcher and removed with the last. This replaces any printer
        // already set on the main looper.
        if (watchers.add(watcher) && watchers.size == 1) Looper.getMainLooper().setMessageLogging(this)
    }

    fun remove(watcher: UiHangsHandlerImpl) {
        if (watchers.remove(watcher) && watchers.isEmpty()) Looper.getMainLooper().setMessageLogging(null)
    }

    override fun println(x: String) {
        val now = SystemClock.uptimeMillis()
        // The main looper prints a line starting like this before each message, and a different
        // line after it.
        if (x.startsWith(">>>>>")) {
            messageStart = now
        } else if (messageStart > 0 && now - messageStart > HANG_THRESHOLD_MILLIS) {
            watchers.forEach { it.onHang(TimeUnit.MILLISECONDS.toMicros(now - messageStart)) }
        }
    }
}
