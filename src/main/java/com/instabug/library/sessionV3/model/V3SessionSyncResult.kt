package com.instabug.library.sessionV3.model

/** What the backend did with the sessions sent to it. */
sealed class V3SessionSyncResult {
    /**
     * The ids of one batch. In both cases they have been removed from the cache.
     */
    abstract val sessionIds: List<String>

    data class Synced(override val sessionIds: List<String>) : V3SessionSyncResult()

    data class Dropped(override val sessionIds: List<String>) : V3SessionSyncResult()
}
