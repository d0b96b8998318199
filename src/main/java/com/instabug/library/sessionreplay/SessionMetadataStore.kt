package com.instabug.library.sessionreplay

/**
 * The sessions' metadata: each row is found by its id and carries a state string.
 */
interface SessionMetadataStore {
    fun queryAll(): List<SRSessionMetadata>
    fun queryByStates(vararg states: String): List<SRSessionMetadata>
    fun insert(metadata: SRSessionMetadata)
    fun delete(id: String)
    fun changeState(id: String, state: String)

    /** Moves the listed sessions that are in [from] to [to]. */
    fun changeStates(ids: List<String>, from: String, to: String)
}
