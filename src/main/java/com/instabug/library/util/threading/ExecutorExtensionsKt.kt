/*
 * Extension helpers for running work on a thread pool. executeAndAwait wraps the task in
 * runDefensively, submits it and blocks for its result. postDelayed forwards to PoolProvider's
 * delayed scheduling with the arguments in the order that method expects.
 */
package com.instabug.library.util.threading

import com.instabug.library.apichecker.ReturnableRunnable
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor

// Runs the task, logging any failure and reporting OOMs instead of rethrowing.
private fun runDefensively(runnable: ReturnableRunnable): Any? {
    try {
        return runnable.run()
    } catch (t: Throwable) {
        defensiveLog(t)
        if (t is OutOfMemoryError) {
            reportOOM(t)
        }
    }
    return null
}

fun ThreadPoolExecutor.executeAndAwait(runnable: ReturnableRunnable): Any? {
    try {
        // Blocks the calling thread until the pool has run the task. A task that threw yields
        // null, because runDefensively swallows the error instead of rethrowing it.
        return submit(Callable { runDefensively(runnable) }).get()
    } catch (e: ExecutionException) {
        e.printStackTrace()
    } catch (e: InterruptedException) {
        e.printStackTrace()
    }
    return null
}

fun PoolProvider.postDelayed(delayInMillis: Long, runnable: Runnable) {
    PoolProvider.postDelayedTask(runnable, delayInMillis)
}
