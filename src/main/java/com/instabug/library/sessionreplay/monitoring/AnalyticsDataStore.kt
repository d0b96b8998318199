/*
 * Records whether a session was rejected and hands it to a store; toJson gives session_id and
 * rejected.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.internal.filestore.Cacheable
import org.json.JSONObject

class SessionAnalyticsData(
    val sessionId: String,
    val isSessionRejected: Boolean,
) : Cacheable {
    override fun toJson(): JSONObject =
        JSONObject().put("session_id", sessionId).put("rejected", isSessionRejected)
}

fun interface AnalyticsDataStore {
    fun track(data: SessionAnalyticsData)
}
