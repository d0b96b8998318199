/*
 * Evaluates cached sessions that are not yet session-replay evaluated, asks the
 * SessionSyncListener about each finished one, tears down the replay data of those it rejects,
 * then starts the network job. Sessions are matched to stored replay metadata by id: those without
 * metadata are just marked evaluated, those whose metadata state is RUNNING are left for a later
 * pass, and the rest are built into SessionMetadata, checked and marked evaluated. Extra metadata
 * fields come from every registered feature controller, collected in parallel on the IO pool.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.InstabugNetworkJob
import com.instabug.library.SessionSyncListener
import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.core.plugin.PluginRegistry
import com.instabug.library.model.v3Session.CachedSession
import com.instabug.library.sessionV3.cache.SessionCacheManager
import com.instabug.library.sessionV3.manager.SessionManager
import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import com.instabug.library.sessionreplay.model.SRData
import com.instabug.library.sessionreplay.model.SessionMetadata
import com.instabug.library.sessionreplay.monitoring.AnalyticsDataStore
import com.instabug.library.sessionreplay.monitoring.SessionAnalyticsData
import com.instabug.library.util.extenstions.logInfo
import com.instabug.library.util.threading.PoolProvider
import java.io.File
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class SessionReplaySyncer(
    private val sessionsCacheManager: SessionCacheManager,
    private val sessionSyncListener: SessionSyncListener,
    private val metadataHandler: SessionMetadataStore,
    private val filesManager: SessionFilesManager,
    private val deleteSessionOperationGetter: (String) -> FileOperation<File?, Boolean>,
    private val analyticsDataStore: AnalyticsDataStore,
    private val v3NetworkJob: InstabugNetworkJob
) : SessionPreparer {

    private fun collectSrDataFromControllers(session: CachedSession): List<SRData> {
        val futures = PluginRegistry.getFeaturesSessionDataControllers().mapNotNull { controller ->
            submitFeatureDataTask(session, controller)
        }
        // Waits on each future in turn, so this blocks until every controller has answered; a null
        // result is dropped and an exception from a task propagates through get.
        return futures.map { it.get() }.mapNotNull { it }
    }

    private fun submitFeatureDataTask(
        session: CachedSession,
        controller: FeatureSessionDataController
    ): Future<SRData?> {
        return PoolProvider.submitIOTask {
            controller.collectSessionReplayData(session.id)
        }
    }

    override fun evaluateSessionReplay() {
        val metadataById = metadataHandler.queryAll().associateBy { it.id }

        fun buildSessionMetadata(session: CachedSession): SessionMetadata {
            // Missing or unparsable session metadata gives false rather than failing the build.
            val durationFull = session.metadata?.let { runCatching { isSessionDurationValid(JSONObject(it)) }.getOrNull() } ?: false

            return SessionMetadata.Builder(
                session.info.appToken,
                session.info.os,
                session.info.userId.orEmpty(),
                TimeUnit.MICROSECONDS.toSeconds(session.durationMicros),
                durationFull
            ).apply {
                // Each SRData adds its own fields to the builder before build.
                collectSrDataFromControllers(session).forEach { it.customize(this) }
            }.build()
        }

        fun checkSessionReady(
            id: String,
            metadata: SessionMetadata
        ) {
            if (!sessionSyncListener.onSessionReadyToSync(metadata)) {
                rejectSession(id)
            }
        }

        val sessionsToBeSynced = sessionsCacheManager.querySessionsBySrEvaluated(evaluated = false)
        // The current session is excluded here and stays unevaluated until it is no longer
        // current.
        val currentSessionId = SessionManager.getCurrentSession()?.id

        sessionsToBeSynced
            .filter { session ->
                session.id != currentSessionId
            }
            .let { unFinishedSessions ->
                markUnmappedSessionsEvaluated(
                    unFinishedSessions,
                    metadataById
                )

                // The sequence is lazy, so for each session the listener check runs and the
                // session is marked evaluated before the next one starts; rejected sessions are
                // marked evaluated too.
                unFinishedSessions
                    .asSequence()
                    .filter { session ->
                        metadataById[session.id]?.isNotRunning() ?: false
                    }
                    .onEach { session ->
                        checkSessionReady(
                            session.id,
                            buildSessionMetadata(session)
                        )
                    }.forEach { session ->
                        sessionsCacheManager.updateSrEvaluated(
                            session.id,
                            evaluated = true
                        )
                    }
            }

        // Started after every evaluation, even when nothing was pending.
        v3NetworkJob.start()
    }

    private fun rejectSession(id: String) {
        "the Session Replay with ID $id is rejected by the user callback".logInfo("IBG-SR")
        // Deletes the session's files and replay metadata and disables SR for it in the cache,
        // then records the rejection for analytics.
        filesManager.deleteFiles(
            deleteSessionOperationGetter(id)
        )
        metadataHandler.delete(id)
        sessionsCacheManager.disableSessionsSR(id)

        analyticsDataStore.track(
            SessionAnalyticsData(
                sessionId = id,
                isSessionRejected = true
            )
        )
    }

    private fun SRSessionMetadata.isNotRunning(): Boolean {
        return state != "RUNNING"
    }

    /**
     * Both durations are stored in microseconds and truncated to whole seconds: dmus 1,500,000
     * gives 1 s and passes, while kdmus 2,900,000 gives 2 s and fails, so kdmus needs at least
     * 3,000,000.
     */
    private fun isSessionDurationValid(json: JSONObject): Boolean {
        val durationFull = TimeUnit.MICROSECONDS.toSeconds(
            json.optLong(
                "dmus",
                0
            )
        ) > 0
        val kDuration = TimeUnit.MICROSECONDS.toSeconds(
            json.optLong(
                "kdmus",
                0
            )
        ) > 2
        return durationFull && kDuration
    }

    private fun markUnmappedSessionsEvaluated(
        sessions: List<CachedSession>,
        sessionMetadataMap: Map<String, SRSessionMetadata?>
    ) {
        sessions
            .filter {
                sessionMetadataMap[it.id] == null
            }.forEach { session ->
                sessionsCacheManager.updateSrEvaluated(
                    session.id,
                    evaluated = true
                )
            }
    }
}
