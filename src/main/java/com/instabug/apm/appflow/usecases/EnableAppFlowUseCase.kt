package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.handler.FlowCacheHandler

/**
 * Sets the background state and flag on the running flows only while app flows are enabled;
 * when disabled nothing is changed.
 */
internal class EnableAppFlowUseCase(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurations
): AppFlowUseCase<Unit, Unit> {
    override operator fun invoke(input: Unit) {
        if (configurationProvider.enabled) {
            // Turned on only, never off, by this use case.
            handler.setAppState(FlowCacheHandler.STATE_BACKGROUND, true)
        }
    }
}
