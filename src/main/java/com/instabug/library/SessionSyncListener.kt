package com.instabug.library

import com.instabug.library.sessionreplay.model.SessionMetadata

/** The host app's say on whether a finished session's replay may be uploaded. */
fun interface SessionSyncListener {
    /**
     * True lets the session's replay be uploaded, false does not.
     */
    fun onSessionReadyToSync(metadata: SessionMetadata): Boolean
}
