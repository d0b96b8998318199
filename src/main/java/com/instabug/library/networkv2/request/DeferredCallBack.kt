/*
 * Request callback that defers its handling: a success or failure completes the backing future
 * with a Runnable that calls the matching deferred handler, and the owner gets that Runnable
 * through the delegated Future methods and runs it later, on whatever thread it chooses.
 */
package com.instabug.library.networkv2.request

import com.instabug.library.util.threading.SimpleCompletableFuture
import java.util.concurrent.Future

abstract class DeferredCallBack<T, K>(
        private val future: SimpleCompletableFuture<Runnable> = SimpleCompletableFuture())
    : Request.Callbacks<T, K>, Future<Runnable> by future {

    abstract fun deferredOnSucceeded(result: T)

    abstract fun deferredOnFailed(error: K)

    fun completeIfNotCompleted(runnable: Runnable = Runnable { }) {
        // Completes with a no-op Runnable by default, so code waiting on the future is released
        // even when no result arrives.
        if (!isDone) future.complete(runnable)
    }

    final override fun onSucceeded(result: T) {
        future.complete(Runnable {
            deferredOnSucceeded(result)
        })
    }

    final override fun onFailed(error: K) {
        future.complete(Runnable {
            deferredOnFailed(error)
        })
    }
}
