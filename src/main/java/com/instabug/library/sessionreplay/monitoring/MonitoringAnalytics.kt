/*
 * Per-session monitoring counters, changed in place and serialized whole for storage.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.internal.filestore.Cacheable
import org.json.JSONArray
import org.json.JSONObject

/** A session's monitoring counters, error names and configuration-change keys. */
data class MonitoringAnalytics(
    val sessionId: String,
    val events: MutableCollection<String> = linkedSetOf(),
    var loggingEnabled: Boolean = false,
    var eventCount: Int = 0,
    var userStepCount: Int = 0,
    var screenshotCount: Int = 0,
    var networkLogCount: Int = 0,
    var ibgLogCount: Int = 0,
    var sessionEventCount: Int = 0,
    var droppedSessionEventCount: Int = 0,
    var dropCount: Int = 0,
) : Cacheable {
    /**
     * Keys differ from property names: sessionEventCount goes out as first_counter,
     * droppedSessionEventCount as second_counter, and dropCount as dropped. The default events set
     * keeps insertion order, so a name recorded twice appears once, at its first position.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("session_id", sessionId)
        .put("events", JSONArray(events))
        .put("logging_enabled", loggingEnabled)
        .put("event_count", eventCount)
        .put("user_steps", userStepCount)
        .put("screenshots", screenshotCount)
        .put("network_logs", networkLogCount)
        .put("ibg_logs", ibgLogCount)
        .put("first_counter", sessionEventCount)
        .put("second_counter", droppedSessionEventCount)
        .put("dropped", dropCount)
}
