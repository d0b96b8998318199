/*
 * Exercises PoolProvider's keyed ordered IO tasks, its named single thread executors and main
 * thread submission, plus the event bus distinctBy operator. The tests use real worker threads or
 * Robolectric's main Looper and wait on latches or futures with five second limits rather than
 * sleeping.
 */
package com.instabug.library.util.threading

import com.instabug.library.core.eventbus.eventpublisher.IBGEventBus
import com.instabug.library.core.eventbus.instabugeventbus.operators.distinctBy
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PoolProviderTest {

    @Test
    fun `tasks of one key run in order, past a failing one, while another key is not held up`() {
        val ran = Collections.synchronizedList(mutableListOf<String>())
        val release = CountDownLatch(1)
        // a1 blocks on the latch, holding key A's queue; b1 and b2 must still finish first, which
        // shows key B runs apart from A.
        PoolProvider.postOrderedIOTask("A") { release.await(5, TimeUnit.SECONDS); ran += "a1" }
        // This throwing task must not stop a3 from running after it.
        PoolProvider.postOrderedIOTask("A") { throw IllegalStateException("fails") }
        PoolProvider.postOrderedIOTask("A") { ran += "a3" }
        val executor = PoolProvider.getSingleThreadExecutor("B")
        val bDone = CountDownLatch(1)
        executor.execute { ran += "b1" }
        executor.execute { ran += "b2"; bDone.countDown() }

        assertTrue(bDone.await(5, TimeUnit.SECONDS))
        release.countDown()
        // A task submitted on key A queues behind a3, so it reads "a3" as the last entry and acts
        // as a barrier before the full list is checked.
        assertEquals("a3", PoolProvider.getInstance().orderedExecutor.submit("A") { ran.last() }.get(5, TimeUnit.SECONDS))
        assertEquals(listOf("b1", "b2", "a1", "a3"), ran)
    }

    @Test
    fun `a main thread task submitted from the main thread runs at once, from another thread through the Looper`() {
        // Called from the test's main thread, the task runs inline, so the future is already done.
        val inline = PoolProvider.submitMainThreadTask { Looper.myLooper() == Looper.getMainLooper() }
        assertTrue(inline.isDone && inline.get())

        // From an IO thread the task is only posted to the main Looper; idling the Looper runs it,
        // and the future then yields the main thread.
        val posted = PoolProvider.submitIOTask { PoolProvider.submitMainThreadTask { Thread.currentThread() } }.get()
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper().thread, posted.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun `distinctBy passes on only a change of key, to each subscriber apart, until disposed`() {
        val bus = IBGEventBus<Int>()
        // The key is parity, so 1 then 3 share the odd key and 3 is dropped.
        val distinct = bus.distinctBy { it % 2 }
        val first = mutableListOf<Int>()
        val second = mutableListOf<Int>()
        val disposable = distinct.subscribe { first += it }
        // This throwing subscriber must not keep the posts from reaching the others.
        bus.subscribe { throw IllegalStateException("a failing subscriber doesn't stop the others") }
        listOf(1, 3, 4).forEach(bus::post)
        // This subscriber tracks its own last key: 6 passes as its first event, 7 and 8 each
        // change parity, while first gets 7 but not 8 after dispose.
        distinct.subscribe { second += it }
        listOf(6, 7).forEach(bus::post)
        disposable.dispose()
        bus.post(8)

        assertEquals(listOf(1, 4, 7), first)
        assertEquals(listOf(6, 7, 8), second)
    }
}
