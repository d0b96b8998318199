/*
 * Turns app state changes into app flow use case calls on its own executor. A background event
 * runs the background use case; a foreground event runs the foreground use case with the event
 * paired with the previous one. Use cases are fetched from their providers on each call, and a
 * null result skips the step; other event types do nothing.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appStateDispacher.AppStateChange
import com.instabug.apm.appStateDispacher.AppStateListener
import com.instabug.apm.appflow.usecases.AppFlowUseCase
import com.instabug.apm.di.DependencyProvider
import com.instabug.library.core.eventbus.AppStateEvent
import java.util.concurrent.Executor

internal class AppFlowAppStateListener(
    private val foregroundUseCaseProvider: DependencyProvider<AppFlowUseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent?>, Unit>?>,
    private val backgroundUseCaseProvider: DependencyProvider<AppFlowUseCase<Unit, Unit>?>,
    private val executor: Executor
) : AppStateListener {

    override fun onAppStateChanged(events: AppStateChange) {
        executor.execute { dispatchEvents(events, this) }
    }

    private fun dispatchForegroundEvent(prevEvent: AppStateEvent?, event: AppStateEvent.ForegroundAppStateEvent) {
        // Foreground after foreground is ignored; only a first event or a return from background
        // counts.
        if (prevEvent == null || prevEvent is AppStateEvent.BackgroundAppStateEvent
        ) {
            foregroundUseCaseProvider.invoke()?.invoke(event to prevEvent)
        }
    }

    private companion object {
        private fun dispatchEvents(events: AppStateChange, caller: AppFlowAppStateListener) {
            with(events.event) {
                if (this is AppStateEvent.BackgroundAppStateEvent) {
                    caller.backgroundUseCaseProvider.invoke()?.invoke(Unit)
                } else if (this is AppStateEvent.ForegroundAppStateEvent) {
                    caller.dispatchForegroundEvent(events.previousEvent, this)
                }
            }
        }
    }
}
