package com.instabug.apm.handler.session

import com.instabug.library.model.common.Session

/**
 * The APM sessions: one starts with each core session.
 */
interface SessionHandler {
    /** The current APM session. */
    val currentSession: Session?

    /** The id of the current core session. */
    fun getCurrentCoreSessionId(): String?

    /** The id of the APM session that came before the given one. */
    fun getPreviousSessionId(sessionId: String): String?
}
