package com.instabug.library

import com.instabug.library.util.extenstions.logError
import com.instabug.library.util.threading.PoolProvider

/** A job that sends stored data to the backend on a named background queue. */
abstract class InstabugNetworkJob {

    /**
     * Called to schedule the job's work.
     */
    abstract fun start()

    /** Runs [job] after the jobs already queued under [queue]; a failure is logged. */
    protected fun enqueueJob(queue: String, job: Runnable) {
        PoolProvider.postOrderedIOTask(queue) {
            // A failure is caught and logged here, never rethrown onto the queue.
            runCatching { job.run() }.onFailure { "Network job on queue $queue failed".logError(it) }
        }
    }
}
