package com.instabug.apm.handler.session

import com.instabug.library.model.common.Session

/**
 * The APM sessions: one starts with each core session.
 */
interface SessionHandler {
    /** The current APM session. */
    val currentSession: Session?

    /** Same as currentSession. */
    fun c(): Session?

    /** The id of the current core session. */
    fun b(): String?

    /** The id of the APM session that came before the given one. */
    fun b(sessionId: String): String?
}
