/*
 * Collects actions on one orchestrator and runs them one after another as a single IO task, in the
 * order they were added.
 */
package com.instabug.library.internal.orchestrator

import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider

/** Runs the actions added to it, in order, on a worker thread. */
class ActionsOrchestrator private constructor() {
    private val workerThreadActions = mutableListOf<Action>()

    fun addWorkerThreadAction(action: Action): ActionsOrchestrator = apply { workerThreadActions.add(action) }

    fun orchestrate() {
        // The list is copied and then cleared, so actions added after this call wait for the next
        // orchestrate and none runs twice.
        val actions = workerThreadActions.toList()
        workerThreadActions.clear()
        PoolProvider.postIOTask {
            // A failing action is logged, and the actions after it still run.
            actions.forEach { action ->
                runCatching { action.run() }
                    .onFailure { InstabugSDKLogger.e("IBG-Core", "Error while running an action", it) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun obtainOrchestrator() = ActionsOrchestrator()
    }
}
