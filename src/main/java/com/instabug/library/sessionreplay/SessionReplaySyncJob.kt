/*
 * start queues syncPendingSessions on the "CORE" queue, and that method takes each session waiting
 * for sync through three steps: pairing it with its directory, checking the rate limiter, then the
 * logs step and the screenshots step. The metadata store is the record of progress: a successful
 * logs upload moves a session to READY_FOR_SCREENSHOTS_SYNC, and a successful screenshots upload
 * moves it to SYNCED before its files and metadata are removed. Sessions that still have work left
 * keep their state and are picked up again on the next run.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.InstabugNetworkJob
import com.instabug.library.networkv2.INetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.limitation.RateLimitedFeature
import com.instabug.library.networkv2.limitation.RateLimiter
import com.instabug.library.networkv2.request.Endpoints
import com.instabug.library.networkv2.request.Request
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigs
import com.instabug.library.util.extenstions.logError
import com.instabug.library.util.extenstions.logInfo
import java.io.File

/**
 * Syncs stored replay sessions in two phases: the compressed logs first, then the screenshots zip.
 * A session is deleted only after its screenshots upload succeeds or it has none.
 */
class SessionReplaySyncJob(
    private val networkManager: INetworkManager,
    private val metadataHandler: SessionMetadataStore,
    private val filesManager: SessionFilesManager,
    private val configurations: SessionReplayConfigs,
    private val rateLimiter: RateLimiter<SRSessionMetadata> = RateLimiter.Factory.create(RateLimitedFeature.SESSION_REPLAY) { metadata: SRSessionMetadata ->
        filesManager.execute(SessionDirectoryDeleter(metadata.id))
        /**
         * The default limiter action deletes the session's directory first and then its metadata.
         */
        metadataHandler.delete(metadata.id)
    },
) : InstabugNetworkJob() {

    // Pairs the session metadata with its directory. Sessions without a directory
    // or without anything to sync are deleted and skipped (null is returned).
    private fun toCompositeSession(
        metadata: SRSessionMetadata,
    ): Pair<SRSessionMetadata, SessionDirectory>? = runCatching {
        // Any exception here, including one thrown by get or by deleteEmptySession, is caught by
        // runCatching, so the session is skipped for this run and kept.
        val dir = filesManager.execute(SessionDirectoryResolver(metadata.id)).get()
            ?.takeIf { it.compressedLogsFile.exists() || it.zipFile.exists() }

        if (dir != null) {
            Pair(metadata, dir)
        } else {
            // nothing to sync => just delete it
            deleteEmptySession(metadata)
            null
        }
    }.getOrNull()

    private fun syncPendingSessions() {
        // When the feature is disabled, nothing is queried and stored sessions are kept as they
        // are.
        if (!configurations.isEnabled()) {
            return
        }
        // The sequence is lazy, so each session goes through the filter, the logs step and the
        // screenshots step before the next session is resolved.
        metadataHandler.queryByStates(
            "READY_FOR_SYNC",
            "READY_FOR_SCREENSHOTS_SYNC",
        )
            ?.asSequence()
            ?.mapNotNull(::toCompositeSession)
            // A rate limited session is handled by the limiter whatever its state, and skips both steps.
            ?.filterNot { rateLimiter.applyIfPossible(it.first) }
            ?.onEach(::fireLogsRequest)
            ?.forEach { fireScreenshotsRequest(it) }
    }

    private fun fireScreenshotsRequest(
        session: Pair<SRSessionMetadata, SessionDirectory>,
    ) {
        val (metadata, dir) = session

        // Sessions still in READY_FOR_SYNC reach this step only if the logs step moved them to the
        // new state during this pass.
        if (metadata.state != "READY_FOR_SCREENSHOTS_SYNC") return

        // When there is no zip file there is nothing to upload, so the session is finished right
        // away.
        if (!dir.zipFile.exists()) {
            markSyncedAndDelete(metadata, dir)
            return
        }

        val callbacks = object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                "Replay screenshots for session ${metadata.id} sent successfully".logInfo()
                markSyncedAndDelete(metadata, dir)
                "Replay dir & metadata for session ${metadata.id} deleted".logInfo()
            }

            // The state is left unchanged, so the screenshots are retried on the next run.
            override fun onFailed(throwable: Throwable?) {
                "Failed to send replay screenshots for session ${metadata.id}".logError(throwable)
            }
        }

        val request = SessionRequestBuilder.build(
            session,
            { it.zipFile },
            Endpoints.SESSION_SCREENSHOTS,
        )

        // If no request can be built, nothing is sent and the session keeps its state.
        if (request != null) {
            networkManager.doRequestOnSameThread(INetworkManager.TYPE_MULTIPART, request, callbacks)
        }
    }

    private fun markReadyForScreenshotsSync(metadata: SRSessionMetadata, dir: SessionDirectory) {
        metadataHandler.changeState(metadata.id, "READY_FOR_SCREENSHOTS_SYNC")
        // The in-memory metadata is updated as well, so the screenshots step that follows in the
        // same pass sees the new state.
        metadata.updateState("READY_FOR_SCREENSHOTS_SYNC")
        // The logs file is deleted so that a later run cannot upload the logs a second time.
        dir.compressedLogsFile.takeIf(File::exists)?.delete()
    }

    private fun markSyncedAndDelete(metadata: SRSessionMetadata, dir: SessionDirectory) {
        // The state is set to SYNCED before anything is removed.
        metadataHandler.changeState(metadata.id, "SYNCED")
        dir.deleteFilesDirectory()
        metadataHandler.delete(metadata.id)
    }

    private fun fireLogsRequest(
        session: Pair<SRSessionMetadata, SessionDirectory>,
    ) {
        val (metadata, dir) = session

        if (metadata.state != "READY_FOR_SYNC") return

        // A session with no logs file skips the upload and moves straight on to the screenshots
        // phase.
        if (!dir.compressedLogsFile.exists()) {
            markReadyForScreenshotsSync(metadata, dir)
            return
        }

        val callbacks = object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                "Replay logs for session ${metadata.id} sent successfully".logInfo()
                markReadyForScreenshotsSync(metadata, dir)
                "Replay logs file for session ${metadata.id} deleted".logInfo()
                // A successful logs upload clears the limiter.
                rateLimiter.reset()
            }

            override fun onFailed(throwable: Throwable?) {
                if (throwable != null) {
                    // If the limiter takes over the error, the failure is not logged and the
                    // session keeps its state.
                    if (rateLimiter.inspect(throwable, metadata)) {
                        return
                    }
                }
                "Failed to send replay logs for session ${metadata.id}".logError(throwable)
            }
        }

        val request = SessionRequestBuilder.build(
            session,
            { it.compressedLogsFile },
            Endpoints.SESSION_LOGS,
        )

        if (request != null) {
            networkManager.doRequestOnSameThread(INetworkManager.TYPE_MULTIPART, request, callbacks)
        }
    }

    private fun deleteEmptySession(metadata: SRSessionMetadata) {
        "No logs or screenshots found for session ${metadata.id}, deleting...".logInfo()

        // This deletes the metadata before the directory, which is the reverse of the order the
        // limiter action uses.
        metadataHandler.delete(metadata.id)
        filesManager.execute(SessionDirectoryDeleter(metadata.id))
    }

    override fun start() {
        enqueueJob("CORE") { syncPendingSessions() }
    }
}
