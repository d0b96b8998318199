/*
 * Gates the app-flow operations behind the feature switch and forwards them to the flow cache,
 * with each call scoped to the id of the current app launch. When the feature is disabled, nearly
 * every public method returns null without touching the cache; only clear and getAppFlowsBySession
 * skip that check. Cache results become booleans: an insert succeeds unless it returns -1, and an
 * update or delete succeeds when it affects more than zero rows. On a session change, startSession
 * records the old session's total flow count in session metadata, then trims its flows to the
 * request limit, records how many were dropped, and finally trims attributes for the new session.
 */
package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.log.logDroppedFlowsCount
import com.instabug.apm.appflow.model.AppFlowLaunchSpan
import com.instabug.apm.appflow.model.AppFlowTrace
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.SpanIDProvider

internal class FlowHandler(
    private val cacheHandler: FlowCacheHandler,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
    private val sessionHandler: SessionHandler,
    private val configurations: AppFlowConfigurations,
    private val logger: InternalLogger,
    appLaunchIdProvider: SpanIDProvider
) : AppFlowHandler {

    /**
     * Read from the provider only on first use, then kept for the life of this handler, so every
     * cache call made through it is filtered by the same launch id.
     */
    private val appLaunchId: String by lazy { appLaunchIdProvider.spanId }

    /**
     * Copies the core session id onto this launch's flows; when there is no core session id,
     * nothing is written.
     */
    private fun syncSessionId() {
        val coreSessionId = sessionHandler.getCurrentCoreSessionId()
        if (coreSessionId != null) {
            cacheHandler.setCoreSessionId(coreSessionId, getAppLaunchId())
        }
    }

    /**
     * Returns the cache's count, but onSessionChanged ignores it.
     */
    private fun trimAttributes(sessionId: String): Int =
        cacheHandler.trimAttributes(sessionId, configurations.attributesStoreLimit)

    override fun addFlow(
        name: String,
        timeStampMicro: Long,
        microTime: Long,
        isBackground: Boolean
    ): Boolean? =
        if (configurations.enabled) insertFlow(name, timeStampMicro, microTime, isBackground) else null

    override fun setSessionId(newSession: String): Int? {
        if (!configurations.enabled) return null

        // Writes the core session id first, then assigns the new session id to the flows of this
        // launch.
        syncSessionId()
        return cacheHandler.setSessionId(newSession, getAppLaunchId())
    }

    /**
     * Not gated by the feature switch, so ended flows already stored can still be read while the
     * feature is disabled.
     */
    override fun getAppFlowsBySession(sessionId: String): List<AppFlowTrace> =
        cacheHandler.getEndedFlows(sessionId)

    override fun updateAttribute(
        name: String,
        key: String,
        newValue: String
    ): Boolean? =
        if (
            configurations.enabled
        ) cacheHandler.updateAttribute(name, key, newValue, getAppLaunchId()) > 0 else null

    override fun setAppState(
        state: Int,
        isBackground: Boolean?
    ): Boolean? =
        if (configurations.enabled) cacheHandler.setAppState(state, isBackground, getAppLaunchId()) > 0 else null

    override fun isBackgroundTimeout(
        backgroundTimeStampMillis: Long,
        currentTimeMillis: Long,
        endReason: Int
    ): Boolean? {
        if (!configurations.enabled) return null

        // The comparison is strict: with a 30000 ms threshold, backgrounding at 1000 and checking
        // at 32000 gives 31000, which times out and ends running flows, while a gap of exactly
        // 30000 does not.
        val timedOut = (currentTimeMillis - backgroundTimeStampMillis) > configurations.idlingTimeThresholdMs
        if (timedOut) {
            cacheHandler.endRunningFlows(getAppLaunchId(), endReason)
        }
        return timedOut
    }

    override fun endFlowsOfOtherLaunches() {
        if (configurations.enabled) {
            cacheHandler.endFlowsOfOtherLaunches(getAppLaunchId())
        }
    }

    override fun addAttribute(
        name: String,
        key: String,
        value: String
    ): Boolean? =
        if (
            configurations.enabled
        ) cacheHandler.insertAttribute(name, key, value, getAppLaunchId()) != -1L else null

    override fun filterSessionIds(sessionIds: List<String>): List<String>? =
        if (configurations.enabled) cacheHandler.getSessionIdsWithFlows(sessionIds, getAppLaunchId()) else null

    override fun getAttributeCount(name: String): Int? =
        if (configurations.enabled) cacheHandler.getAttributeCount(name, getAppLaunchId()) else null

    override fun setBackground(isBackground: Boolean): Boolean? =
        if (configurations.enabled) cacheHandler.setBackground(isBackground, getAppLaunchId()) > 0 else null

    /**
     * Unlike the other operations, this runs even when the feature is disabled.
     */
    override fun clear() {
        cacheHandler.clear()
    }

    override fun removeAttribute(name: String, key: String): Boolean? =
        if (
            configurations.enabled
        ) cacheHandler.deleteAttribute(name, key, getAppLaunchId()) > 0 else null

    /**
     * Returns false only when no old session id was passed and the session handler finds no
     * previous session for the new id.
     */
    override fun startSession(newSessionId: String, oldSessionId: String?): Boolean? {
        if (!configurations.enabled) return null

        val resolvedSessionId = resolveSessionId(oldSessionId, newSessionId)
        if (resolvedSessionId != null) {
            onSessionChanged(newSessionId, resolvedSessionId)
            return true
        }
        return false
    }

    override fun setFlowEndReason(name: String, endReason: Int): Boolean? =
        if (configurations.enabled) cacheHandler.setFlowEndReason(name, endReason, getAppLaunchId()) > 0 else null

    override fun endFlow(name: String, microTime: Long): Boolean? =
        if (configurations.enabled) cacheHandler.setFlowEndTime(name, microTime, getAppLaunchId()) > 0 else null

    // Falls back to the session handler's lookup when no old session id was given
    private fun resolveSessionId(oldSessionId: String?, newSessionId: String): String? =
        if (oldSessionId == null) sessionHandler.getPreviousSessionId(newSessionId) else oldSessionId

    /**
     * The total is stored before trimming, so it counts the flows the session had before any were
     * dropped.
     */
    private fun onSessionChanged(newSessionId: String, oldSessionId: String) {
        syncFlowCount(oldSessionId)
        updateFlowCount(oldSessionId)
        trimAttributes(newSessionId)
    }

    private fun updateFlowCount(sessionId: String): Int? {
        // With a limit of 10, if trimFlows reports 3, the value 3 is stored and logged; a result
        // of 0 becomes null, so nothing is stored or logged.
        val droppedFlowsCount = cacheHandler.trimFlows(sessionId, configurations.requestLimit).takeIf { it > 0 }
        return droppedFlowsCount?.also {
            sessionMetaDataCacheHandler.setAppFlowsDroppedCount(sessionId, it)
            logger.logDroppedFlowsCount(it)
        }
    }

    private fun syncFlowCount(sessionId: String) {
        val totalCount = cacheHandler.getFlowsCount(sessionId)
        sessionMetaDataCacheHandler.setAppFlowsTotalCount(sessionId, totalCount)
    }

    /**
     * Gives this method a JVM name different from getAppLaunchId.
     */
    @JvmName("resolveAppLaunchId")
    private fun getAppLaunchId() = appLaunchId

    private fun insertFlow(
        flowName: String,
        timeStampMicro: Long,
        microTime: Long,
        isBackground: Boolean
    ): Boolean {
        // Captures the APM session id, which may be null, and the core session id as they are at
        // insert time.
        val newSpan = AppFlowLaunchSpan(
            flowName,
            timeStampMicro,
            microTime,
            getAppLaunchId(),
            sessionHandler.currentSession?.id,
            sessionHandler.getCurrentCoreSessionId(),
            isBackground
        )
        // The cache returns -1 when the insert fails, which maps to false.
        return cacheHandler.insertFlow(newSpan) != -1L
    }
}
