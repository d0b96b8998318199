/*
 * Relays app state events from AppStateEventBus, filtered through distinctBy keyed on the event's
 * class, to registered listeners. Each event is handed to the executor, which calls every listener
 * with an AppStateChange of the new event and the currently recorded one, then records the new
 * event as current. Nothing is delivered until subscribeToEventBus has been called.
 */
package com.instabug.apm.appStateDispacher

import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.instabugeventbus.operators.distinctBy
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor
import kotlin.reflect.KClass

internal class AppStateDispatcher(
    private val executor: Executor
) {
    private val distinctStateEvents = AppStateEventBus.distinctBy(EventClassSelector)

    private var subscription: IBGDisposable? = null
    /**
     * Backed by a WeakHashMap, so a listener nobody else references can vanish; registrants must
     * keep their own reference.
     */
    private val listeners =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<AppStateListener, Boolean>()))

    var currentEvent: AppStateEvent? = null
        get() = synchronized(this) { field }
        private set(value) = synchronized(this) { field = value }

    fun subscribeToEventBus() {
        // Repeated calls keep the first subscription.
        if (subscription == null) {
            subscription = distinctStateEvents.subscribe(::dispatchAndUpdateCurrentState)
        }
    }

    fun registerListener(listener: AppStateListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: AppStateListener) {
        listeners.remove(listener)
    }

    private object EventClassSelector : (AppStateEvent?) -> KClass<*>? {
        override fun invoke(state: AppStateEvent?): KClass<*>? {
            return state?.let { it::class }
        }
    }

    private fun dispatchAndUpdateCurrentState(event: AppStateEvent?) {
        executor.execute {
            notifyListeners(this@AppStateDispatcher, event)
        }
    }

    private companion object {
        private fun notifyListeners(caller: AppStateDispatcher, event: AppStateEvent?) {
            synchronized(caller.listeners) {
                for (listener in caller.listeners) {
                    listener.onAppStateChanged(AppStateChange(event, caller.currentEvent))
                }
            }
            // Set only after the loop, so each listener gets the event that was current before
            // this one.
            caller.currentEvent = event
        }
    }
}
