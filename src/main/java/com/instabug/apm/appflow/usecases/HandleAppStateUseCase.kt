/*
 * Handles an app state change, given as a pair of a foreground event and a possibly null
 * background event, while flows are enabled. With a background event, it asks the handler whether
 * the background span timed out between the two timestamps, passing the abandoned end reason. The
 * foreground state is set only on an explicit false. The background flag on flows is then cleared
 * whether or not a background event was present.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.handler.FlowCacheHandler
import com.instabug.library.core.eventbus.AppStateEvent

internal class HandleAppStateUseCase(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurations
) : AppFlowUseCase<Pair<*, *>, Unit> {
    private fun clearBackgroundFlag() = handler.setBackground(isBackground = false)

    private fun handleAppStateChange(event: Pair<*, *>) {
        pairWithBackground(event)?.let { entryPair ->
            checkBackgroundDuration(
                entryPair.first as AppStateEvent.ForegroundAppStateEvent,
                entryPair.second as AppStateEvent.BackgroundAppStateEvent
            )
        }
    }

    private fun pairWithBackground(
        entry: Pair<*, *>
    ): Pair<*, *>? {
        // A null second element ends handling here; the first element is later cast to a
        // foreground event, so it must be one.
        val backgroundEvent = (entry.second as AppStateEvent.BackgroundAppStateEvent?)
            ?: return null
        return Pair(entry.first, backgroundEvent)
    }

    private fun checkBackgroundDuration(
        foregroundEvent: AppStateEvent.ForegroundAppStateEvent,
        backgroundEvent: AppStateEvent.BackgroundAppStateEvent
    ): Boolean? {
        val hasTimedOut = handler.isBackgroundTimeout(
            backgroundEvent.timeStampMillis,
            foregroundEvent.timeStampMillis,
            FlowCacheHandler.END_REASON_ABANDONED
        )

        // A null result is treated like a timeout, so the foreground state is set only when a
        // timeout is definitely ruled out.
        return if (hasTimedOut == false) {
            handler.setAppState(FlowCacheHandler.STATE_FOREGROUND)
        } else {
            null
        }
    }

    override fun invoke(event: Pair<*, *>) {
        if (configurationProvider.enabled) {
            handleAppStateChange(event)
            // Runs after the background check so state changes made there are seen; the result is
            // ignored.
            clearBackgroundFlag()
        }
    }
}
