package com.instabug.library.util.threading

import com.instabug.library.util.InstabugSDKLogger
import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * Runs tasks on the given executor so that tasks of one tag run one at a time, in submission
 * order, while different tags run side by side. A failing task is logged and the queue goes on.
 */
class OrderedExecutorService(private val executor: Executor) {

    /**
     * Guarded by synchronized(queues). Each queue's head is the task running now, and a tag has a
     * queue only while it has tasks.
     */
    private val queues = HashMap<String, ArrayDeque<Runnable>>()

    fun execute(tag: String, task: Runnable) {
        synchronized(queues) {
            val queue = queues.getOrPut(tag) { ArrayDeque() }
            queue.add(task)
            // Only the first task of an idle tag starts here. Later ones wait until the tasks
            // ahead of them finish.
            if (queue.size == 1) runHead(tag, task)
        }
    }

    /**
     * The FutureTask keeps the callable's exception for get(), so the catch in runHead never sees
     * it.
     */
    fun <T> submit(tag: String, task: Callable<T>): Future<T> = FutureTask(task).also { execute(tag, it) }

    private fun runHead(tag: String, task: Runnable) {
        executor.execute {
            try {
                task.run()
            } catch (t: Throwable) {
                // Errors are caught as well, so a failed task can't stop its tag's queue.
                InstabugSDKLogger.e("IBG-Core", "Task on ordered queue $tag failed", t)
            } finally {
                // In finally, so the next task starts however this one ended.
                synchronized(queues) {
                    val queue = queues.getValue(tag)
                    // Removes the finished task, which is still the head.
                    queue.poll()
                    val next = queue.peek()
                    // An empty queue is dropped, so the next execute for this tag finds size 1 and
                    // starts at once. The next task is posted to the executor, not run on this
                    // thread.
                    if (next == null) queues.remove(tag) else runHead(tag, next)
                }
            }
        }
    }
}
