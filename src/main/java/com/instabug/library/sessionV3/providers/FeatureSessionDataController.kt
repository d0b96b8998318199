package com.instabug.library.sessionV3.providers

import com.instabug.library.sessionreplay.model.SRData

/** A feature's data for a session, which session replay adds to the session's metadata. */
interface FeatureSessionDataController {
    /**
     * Null means the feature has nothing to add for this session.
     */
    fun collectSessionReplayData(sessionId: String): SRData?
}
