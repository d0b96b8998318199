/*
 * Marks session readiness items ready for the sessions the app flow handler picks out. Each update
 * runs the handler's filterSessionIds on the executor and blocks until it finishes; failures,
 * including those from the wait, go to ThreadErrorReporter. isReady turns true after the first
 * non-empty result and is never reset.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.common.concurrent.ThreadErrorReporter
import com.instabug.apm.v3_session_data_readiness.ReadinessListener
import com.instabug.apm.v3_session_data_readiness.SessionReadinessItem
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

internal class AppFlowReadinessListener(
    private val executor: ExecutorService,
    private val handler: AppFlowHandler,

    ) : ReadinessListener {
    private var readinessFlag = false

    override fun onReadinessUpdated(readiness: Map<String, SessionReadinessItem>) {
        runCatching {
            executor.submit(Callable {
                handler.filterSessionIds(readiness.keys.toList())
                    ?.also {
                        if (it.isNotEmpty()) {
                            readinessFlag = true
                        }
                    }
                    ?.forEach {
                        // Ids absent from the readiness map are skipped.
                        readiness[it]?.markReady()
                    }
            }).get()
        }.getOrElse { throwable ->
            ThreadErrorReporter.report(throwable)
        }
    }

    override fun isReady(): Boolean {
        return readinessFlag
    }
}
