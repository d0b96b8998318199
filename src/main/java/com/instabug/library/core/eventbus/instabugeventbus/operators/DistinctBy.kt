package com.instabug.library.core.eventbus.instabugeventbus.operators

import com.instabug.library.core.eventbus.eventpublisher.EventPublisher
import com.instabug.library.core.eventbus.eventpublisher.Subscriber

/**
 * A publisher that passes an event on to each of its subscribers only when the event's key
 * differs from the key of the last event that subscriber got.
 */
fun <T, K> EventPublisher<T>.distinctBy(selector: (T) -> K): EventPublisher<T> {
    val upstream = this
    return object : EventPublisher<T> {
        override fun subscribe(subscriber: Subscriber<T>) = upstream.subscribe(object : Subscriber<T> {
            // hasLast tells the first event from one whose key is null, so a first null key still
            // passes. E.g. keys a, a, b, a deliver a, b, a.
            private var hasLast = false
            private var lastKey: K? = null

            override fun onNewEvent(event: T) {
                // The key is computed outside the lock; only the compare and store are locked.
                val key = selector(event)
                // Locking this per-subscriber wrapper keeps two concurrent posts from both passing
                // the same key.
                synchronized(this) {
                    if (hasLast && key == lastKey) return
                    hasLast = true
                    lastKey = key
                }
                subscriber.onNewEvent(event)
            }
        })
    }
}
