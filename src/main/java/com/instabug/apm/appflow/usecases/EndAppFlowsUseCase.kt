/*
 * Delegates to the handler to end flows of other launches; the input is ignored.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler

internal class EndAppFlowsUseCase(private val handler: AppFlowHandler) : AppFlowUseCase<Unit, Unit> {
    override operator fun invoke(input: Unit) {
        handler.endFlowsOfOtherLaunches()
    }
}
