/*
 * Undoes a subscription; for IBGEventBus it removes the subscriber.
 */
package com.instabug.library.core.eventbus.eventpublisher

fun interface IBGDisposable {
    fun dispose()
}
