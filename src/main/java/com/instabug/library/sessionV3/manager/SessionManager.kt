package com.instabug.library.sessionV3.manager

import com.instabug.library.model.common.Session

/**
 * Gives Java callers the running core session as a plain Session.
 */
object SessionManager {
    /** The running core session, or null while the app is in the background. */
    @JvmStatic
    fun getCurrentSession(): Session? = V3SessionManager.currentSession
}
