/*
 * A listener that receives the per-session readiness map to mark, and reports whether it is ready
 * itself.
 */
package com.instabug.apm.v3_session_data_readiness

interface ReadinessListener {
    fun onReadinessUpdated(readiness: Map<String, SessionReadinessItem>)

    fun isReady(): Boolean
}
