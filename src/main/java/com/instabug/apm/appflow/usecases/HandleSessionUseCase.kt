/*
 * Pushes a new session into flow tracking while flows are enabled. The current id is set, the
 * handler starts the session linked to the previous id, and then the ready callback fires. The
 * callback runs only when a readiness listener exists and reports ready; with a null listener or
 * callback nothing is signalled.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.v3_session_data_readiness.ReadinessListener
import com.instabug.apm.v3_session_data_readiness.SessionReadyCallback
import com.instabug.library.model.common.Session

internal class HandleSessionUseCase(
    private val appFlowHandler: AppFlowHandler,
    private val configurations: AppFlowConfigurations,
    private val sessionDataReadiness: ReadinessListener?,
    private val sessionReadyCallback: SessionReadyCallback?
) : AppFlowUseCase<Pair<*, *>, Unit> {

    private fun notifySessionReady() {
        sessionReadyCallback
            ?.takeIf { isSessionDataReady() }
            ?.invoke()
    }

    private fun isSessionDataReady(): Boolean {
        // A null listener counts as not ready.
        return sessionDataReadiness?.isReady() == true
    }

    override fun invoke(sessions: Pair<*, *>) {
        // The first element must be a Session or the cast throws; a null second element yields a
        // null previous session id.
        sessions.takeIf { configurations.enabled }?.let {
            Pair(
                (it.first as Session).id,
                (it.second as Session?)?.id
            )
        }?.let { (currentSessionId, previousSessionId) ->
            appFlowHandler.setSessionId(currentSessionId)
            appFlowHandler.startSession(currentSessionId, previousSessionId)
            notifySessionReady()
        }
    }
}
