package com.instabug.library.core.eventbus.eventpublisher

import com.instabug.library.util.InstabugSDKLogger
import java.util.concurrent.CopyOnWriteArrayList

interface EventPublisher<T> {
    /**
     * The returned disposable ends this subscription.
     */
    fun subscribe(subscriber: Subscriber<T>): IBGDisposable
}

/**
 * Hands each posted event to every subscriber, on the posting thread, in subscription order. A
 * subscriber that throws is logged and the others still get the event.
 */
open class IBGEventBus<T> : EventPublisher<T> {

    /**
     * Copy-on-write: a post iterates a snapshot, so subscribing or disposing during a post changes
     * only later posts and can't throw ConcurrentModificationException.
     */
    private val subscribers = CopyOnWriteArrayList<Subscriber<T>>()

    override fun subscribe(subscriber: Subscriber<T>): IBGDisposable {
        // The same subscriber added twice gets each event twice; one dispose removes one entry.
        subscribers.add(subscriber)
        return IBGDisposable { subscribers.remove(subscriber) }
    }

    fun post(event: T) {
        subscribers.forEach {
            runCatching { it.onNewEvent(event) }
                .onFailure { e -> InstabugSDKLogger.e("IBG-Core", "Event subscriber failed on $event", e) }
        }
    }
}
