package com.instabug.apm.v3_session_data_readiness

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Asks the APM features which sessions have their data ready before the sessions are sent.
 */
class SessionLazyDataProvider {
    /**
     * Copy-on-write so listeners can change while a readiness pass runs.
     */
    private val listeners = CopyOnWriteArraySet<ReadinessListener>()

    /**
     * Adding the same listener twice keeps one.
     */
    fun addListener(listener: ReadinessListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ReadinessListener) {
        listeners.remove(listener)
    }

    /** The readiness of each session, as the listeners mark it. */
    fun getReadiness(sessionIds: List<String>): Map<String, SessionReadinessItem> =
        sessionIds.associateWith { SessionReadinessItem() }
            .also { readiness -> listeners.forEach { it.onReadinessUpdated(readiness) } }
}
