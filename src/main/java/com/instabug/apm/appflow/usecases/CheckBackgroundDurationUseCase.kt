/*
 * Asks the handler whether flows timed out in the background, passing the last background event's
 * timestamp, the given time and the abandoned end reason. Any other app state, or none at all,
 * returns false without calling the handler.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.handler.FlowCacheHandler
import com.instabug.apm.di.DependencyProvider
import com.instabug.library.core.eventbus.AppStateEvent

internal class CheckBackgroundDurationUseCase(
    private val appStateProvider: DependencyProvider<AppStateEvent?>,
    private val handler: AppFlowHandler
) : AppFlowUseCase<Long, Boolean?> {
    private fun checkBackgroundTimeout(stateChangeTime: Long): Boolean? =
        when (val appStateEvent = appStateProvider()) {
            is AppStateEvent.BackgroundAppStateEvent -> handler.isBackgroundTimeout(
                appStateEvent.timeStampMillis,
                stateChangeTime,
                FlowCacheHandler.END_REASON_ABANDONED
            )

            else -> false
        }

    override fun invoke(stateChangeTime: Long): Boolean? = checkBackgroundTimeout(stateChangeTime)
}
