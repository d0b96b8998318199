/*
 * Covers executeAndAwait on a one thread pool, a delayed post through PoolProvider, and
 * DeferredCallBack, where onSucceeded or onFailed completes the callback with a runnable instead
 * of calling the branch at once.
 */
package com.instabug.library.util.threading

import com.instabug.library.apichecker.ReturnableRunnable
import com.instabug.library.networkv2.request.DeferredCallBack
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class ThreadingHelpersTest {
    @Test
    fun executeAndAwaitGivesTheValueOrNullAndLogs() {
        val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue())
        assertEquals("done", executor.executeAndAwait(ReturnableRunnable { "done" }))
        // A throwing task gives null, and the throwable is logged under the IBG-Core tag.
        assertNull(executor.executeAndAwait(ReturnableRunnable { throw IllegalStateException("boom") }))
        assertTrue(ShadowLog.getLogsForTag("IBG-Core").any { it.throwable?.message == "boom" })
    }

    @Test
    fun aDelayedPostRunsAfterItsDelay() {
        val ran = CountDownLatch(1)
        val start = System.nanoTime()
        PoolProvider.getInstance().postDelayed(200) { ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        // The elapsed time must be at least 200 ms, so the delay acts as a lower bound.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200))
    }

    @Test
    fun deferredCallbackRunsItsBranchWhenItsRunnableRuns() {
        val calls = mutableListOf<String>()
        fun callback() = object : DeferredCallBack<String, Throwable>() {
            override fun deferredOnSucceeded(result: String) { calls.add("succeeded $result") }
            override fun deferredOnFailed(error: Throwable) { calls.add("failed ${error.message}") }
        }
        val succeeded = callback().apply { onSucceeded("r") }
        val failed = callback().apply { onFailed(Exception("e")) }
        // Both are done yet no branch has run; it runs only when the runnable from get() is run.
        assertTrue(succeeded.isDone && failed.isDone && calls.isEmpty())
        // Running failed before succeeded shows the order follows the run calls, not completion.
        failed.get().run()
        succeeded.get().run()
        assertEquals(listOf("failed e", "succeeded r"), calls)
    }
}
