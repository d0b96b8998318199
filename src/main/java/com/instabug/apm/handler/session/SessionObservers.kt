/*
 * Holds the registered session observers and calls each one on the thread that starts the session.
 */
package com.instabug.apm.handler.session

import com.instabug.library.model.common.Session
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The observers told of each new APM session.
 */
object SessionObservers {
    /**
     * A set, so an observer added twice is called once. Iteration walks a snapshot, so an observer
     * may remove itself while being notified.
     */
    private val observers = CopyOnWriteArraySet<SessionObserver>()

    @JvmStatic
    fun addObserver(observer: SessionObserver) {
        observers.add(observer)
    }

    @JvmStatic
    fun removeObserver(observer: SessionObserver) {
        observers.remove(observer)
    }

    internal fun notifyNewSessionStarted(runningSession: Session, prevSession: Session?) {
        observers.forEach { it.onNewSessionStarted(runningSession, prevSession) }
    }
}
