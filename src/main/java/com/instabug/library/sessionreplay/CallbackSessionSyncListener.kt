/*
 * Decides whether a finished session replay may be synced by running an optional user-supplied
 * SessionSyncListener on the given executor and waiting at most timeoutSeconds for its answer.
 * When the callback is disabled in configurations, absent, times out or throws, the result falls
 * back to true, so sessions are kept rather than dropped.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.SessionSyncListener
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigs
import com.instabug.library.sessionreplay.model.SessionMetadata
import com.instabug.library.util.extenstions.logError
import com.instabug.library.util.extenstions.logInfo
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class CallbackSessionSyncListener(
    private val executor: ExecutorService,
    private val configurations: SessionReplayConfigs,
    private val timeoutSeconds: Long = 10,
    private val userSyncListenerGetter: () -> SessionSyncListener?,
) : SessionSyncListener {

    private fun checkEvaluationEnabled() {
        if (!configurations.isCallbackEnabled) {
            ("The callback evaluation isn't enabled as it seems to be disabled for your " +
                "Instabug company account. Please, contact support to switch it on for you.").logInfo("IBG-SR")
        }
    }

    private fun reportEvaluationError(e: Throwable) {
        when (e) {
            is TimeoutException -> {
                "the session Replay evaluation callback Timeout".logInfo("IBG-SR")
            }

            else -> {
                "The session replay evaluation callback crashed during the evaluation. Returning default state true."
                    .logError(e, "IBG-SR")
            }
        }
    }

    override fun onSessionReadyToSync(metadata: SessionMetadata): Boolean {
        // The getter is read on every call, so a listener set or cleared later takes effect, and
        // any listener is ignored while isCallbackEnabled is false.
        val callback = userSyncListenerGetter.invoke()?.takeIf { configurations.isCallbackEnabled }

        checkEvaluationEnabled()

        return callback?.let {
            runCatching {
                val future = executor.submit(Callable<Boolean> {
                    it.onSessionReadyToSync(metadata)
                })
                // Blocks the calling thread until the callback answers; after 10 seconds by
                // default a TimeoutException ends the wait, is logged and yields true.
                future[timeoutSeconds, TimeUnit.SECONDS]
            }.onFailure { throwable ->
                reportEvaluationError(throwable)
            }.getOrDefault(true)
        } ?: true
    }
}
