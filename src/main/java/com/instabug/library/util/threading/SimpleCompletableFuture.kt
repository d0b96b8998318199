/*
 * A one-count latch gates every get. complete stores the value before releasing the latch, so any
 * reader woken by it sees the value.
 */
package com.instabug.library.util.threading

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** A future completed once by [complete]; it can't be cancelled. */
class SimpleCompletableFuture<T> : Future<T> {
    private val latch = CountDownLatch(1)

    @Volatile
    private var value: T? = null

    @Synchronized
    fun complete(result: T) {
        // A second complete is ignored, so the first value stays.
        if (isDone) return
        value = result
        latch.countDown()
    }

    override fun cancel(mayInterruptIfRunning: Boolean) = false

    override fun isCancelled() = false

    override fun isDone() = latch.count == 0L

    @Suppress("UNCHECKED_CAST")
    override fun get(): T {
        latch.await()
        // The cast is unchecked because the field is nullable; a completed null passes straight
        // through.
        return value as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun get(timeout: Long, unit: TimeUnit): T {
        if (!latch.await(timeout, unit)) throw TimeoutException()
        return value as T
    }
}
