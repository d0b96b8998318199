/*
 * Persists monitoring counters and session analytics as JSON files, queued on the span manager's
 * ordered file queue and not awaited.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.internal.filestore.Cacheable
import com.instabug.library.internal.filestore.JsonAggregator
import com.instabug.library.internal.filestore.OverwriteFileOperation
import com.instabug.library.internal.filestore.SequentialFileOperation
import com.instabug.library.internal.filestore.SpanByIdSelector
import com.instabug.library.internal.filestore.SpanOperation
import com.instabug.library.sessionreplay.SessionSpanManager
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigs
import com.instabug.library.util.extenstions.createNewFileDefensive
import com.instabug.library.util.extenstions.takeUnlessExists
import java.io.File
import org.json.JSONObject

/** Writes [cacheable] into the file [name] of a directory, making the file first. */
private fun writeJsonFile(name: String, cacheable: Cacheable) = SequentialFileOperation(
    { directory -> File(directory, name).takeUnlessExists()?.createNewFileDefensive() },
    OverwriteFileOperation({ directory -> File(directory, name) }, cacheable),
)

/** Keeps a session's monitoring counters in its folder (monitoring.json) while monitoring is on. */
internal class SessionDataFileStore(
    private val spanManager: SessionSpanManager,
    private val configurations: SessionReplayConfigs,
) : SessionDataStore {
    override fun save(analytics: MonitoringAnalytics) {
        // Nothing is written while replay is inactive, so counters saved then never reach the
        // file.
        if (!configurations.isSessionReplayActive()) return
        // Targets the span folder matching the session id; the write runs later on the file queue.
        spanManager.runOnSpans(SpanOperation(SpanByIdSelector(analytics.sessionId), writeJsonFile("monitoring.json", analytics)))
    }
}

/** Collects the sessions' analytics (rejections) into analytics.json in the session replay folder. */
internal class SessionAnalyticsFileStore(private val spanManager: SessionSpanManager) : AnalyticsDataStore {
    /**
     * Holds every tracked record for this store's lifetime; each track rewrites analytics.json
     * with the whole set.
     */
    private val aggregator = JsonAggregator()

    override fun track(data: SessionAnalyticsData) {
        // Adding and aggregating happen under one lock, so concurrent tracks each get a consistent
        // snapshot. The snapshot is kept as a string and parsed again when the queued write runs.
        val all = synchronized(aggregator) { aggregator.add(data.toJson()); JSONObject().put("sessions", aggregator.aggregate()).toString() }
        spanManager.runOnSpans(writeJsonFile("analytics.json") { JSONObject(all) })
    }
}
