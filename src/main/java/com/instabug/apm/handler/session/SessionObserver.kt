/*
 * Callback for a new APM session, together with the session it follows.
 */
package com.instabug.apm.handler.session

import com.instabug.library.model.common.Session

fun interface SessionObserver {
    fun onNewSessionStarted(runningSession: Session, prevSession: Session?)
}
