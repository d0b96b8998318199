/*
 * Receives the events a publisher hands on, through onNewEvent.
 */
package com.instabug.library.core.eventbus.eventpublisher

fun interface Subscriber<T> {
    fun onNewEvent(event: T)
}
