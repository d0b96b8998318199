package com.instabug.apm.v3_session_data_readiness

/**
 * Whether a session's APM data is ready to be sent.
 */
class SessionReadinessItem {
    var isReady = false
        private set

    /**
     * One-way: once marked, an item stays ready.
     */
    fun markReady() {
        isReady = true
    }
}
