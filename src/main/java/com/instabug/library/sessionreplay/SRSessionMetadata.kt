package com.instabug.library.sessionreplay

/** A row of session_replay_metadata: one recorded session and its upload state. */
data class SRSessionMetadata(
    val id: String,
    val startTime: Long,
    val partialId: UInt,
    var state: String,
) {
    /**
     * Changes only this object. The stored row is not touched here.
     */
    fun updateState(state: String) {
        this.state = state
    }
}
