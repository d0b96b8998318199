package com.instabug.apm.uitrace.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger

internal class SessionUiTraceSyncer(
    private val cacheHandler: UiTraceCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurationProvider: ApmConfigurationProvider,
    private val logger: InternalLogger
) : UiTraceSyncer {


    /**
     * Updates the session's trace count for a valid trace
     * and trims the cached traces to the configured limits.
     *
     * @param cacheModel the UiTrace cache model
     */
    private fun updateTraceCache(cacheModel: UiTraceCacheModel) {
        if (!isValid(cacheModel) || cacheModel.isFinished) return

        val sessionId = cacheModel.sessionId ?: return

        // Flag 4 is set only when the count was actually incremented, so a failed increment lets a
        // later sync try again.
        if (metaDataCacheHandler.incrementUiTraceCount(sessionId, 1)) {
            cacheModel.setFlag(4)
        }
        val droppedCount = cacheHandler.trimToSessionLimit(sessionId, configurationProvider.uiTraceLimitPerSession())
        // Traces dropped by the per-session trim are recorded so the session keeps an account of
        // what was discarded.
        if (droppedCount > 0) metaDataCacheHandler.addDroppedCount(sessionId, droppedCount)
        cacheHandler.cleanUpSession(sessionId)
        // The store-wide trim runs after the per-session trim and cleanup, so it works on the
        // already reduced set.
        cacheHandler.trimToStoreLimit(configurationProvider.uiTraceStoreLimit())
    }

    override fun clear() {
        cacheHandler.deleteAll()
        metaDataCacheHandler.clearUiTraceMetaData()
    }

    override fun flush() {
        cacheHandler.flush()
    }


    /**
     * Stores the provided model when it isn't valid yet and marks it valid once stored
     *
     * @param uiTraceCacheModel the cache model which includes a uiTrace
     */
    override fun refreshSessionState(uiTraceCacheModel: UiTraceCacheModel) {
        if (uiTraceCacheModel.sessionId == null) return

        if (isValid(uiTraceCacheModel)) return
        val rowId = cacheHandler.insert(uiTraceCacheModel)
        // An insert result of -1 is treated as failure and leaves flag 1 unset, so the next sync
        // retries the insert.
        if (rowId != -1L) uiTraceCacheModel.setFlag(1)
    }

    /**
     * Sync the uitrace with its session, logging when the update fails
     *
     * @param cacheModel the uitrace cache model
     */
    override fun syncUiTrace(cacheModel: UiTraceCacheModel) {
        // The trace is only counted and trimmed when storing or updating it succeeded; otherwise
        // nothing in the session metadata changes.
        if (trySessionUpdate(cacheModel)) updateTraceCache(cacheModel)
        else logger.w("Session meta data was not updated. Failed to update UITrace")
    }

    // flag 4 is set once the trace was counted against its session
    private val UiTraceCacheModel.isFinished: Boolean get() = (isFlagSet(4))

    // flag 1 is set once the trace was stored for its session
    private fun isValid(cacheModel: UiTraceCacheModel): Boolean {
        return cacheModel.isFlagSet(1)
    }

    private fun trySessionUpdate(model: UiTraceCacheModel): Boolean {
        // An unstored trace is inserted instead of updated; the result depends on whether that
        // insert set flag 1.
        if (!isValid(model)) {
            refreshSessionState(model)
            return isValid(model)
        }
        if (model.sessionId != null) {
            // Zero or fewer affected rows means the stored row was not updated, which counts as a
            // failed sync.
            if (cacheHandler.update(model) <= 0) {
                return false
            }
        } else {
            logger.w("UITrace was not updated. APM session is null")
            return false
        }
        return true
    }


}
