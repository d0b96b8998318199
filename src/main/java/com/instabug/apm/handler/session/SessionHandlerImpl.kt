package com.instabug.apm.handler.session

import com.instabug.library.model.common.Session
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * An APM session, started with the core session it belongs to.
 */
internal class ApmSession(override val id: String, val coreSessionId: String) : Session

internal class SessionHandlerImpl : SessionHandler {
    /**
     * Keyed by APM session id; the first session of the process has no entry.
     */
    private val previousSessionIds = ConcurrentHashMap<String, String>()
    private val sessionIdsByCoreSession = ConcurrentHashMap<String, String>()

    /**
     * Volatile, so readers on any thread see the latest session.
     */
    @Volatile
    override var currentSession: Session? = null
        private set

    override fun getCurrentCoreSessionId(): String? = (currentSession as? ApmSession)?.coreSessionId

    override fun getPreviousSessionId(sessionId: String): String? = previousSessionIds[sessionId]

    /** The id of the APM session that started with the core session, in this process. */
    fun getSessionId(coreSessionId: String): String? = sessionIdsByCoreSession[coreSessionId]

    /** Starts a new APM session for the core session and tells the observers. */
    fun onCoreSessionStarted(coreSessionId: String) {
        val previous = currentSession
        val session = ApmSession(UUID.randomUUID().toString(), coreSessionId)
        // Both maps are filled before currentSession changes, so anyone who sees the new session
        // also finds its previous id.
        previous?.let { previousSessionIds[session.id] = it.id }
        sessionIdsByCoreSession[coreSessionId] = session.id
        currentSession = session
        // Observers run on the caller's thread, after currentSession already points at the new
        // session.
        SessionObservers.notifyNewSessionStarted(session, previous)
    }
}
