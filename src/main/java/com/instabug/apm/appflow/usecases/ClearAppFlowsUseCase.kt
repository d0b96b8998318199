/*
 * Delegates to the handler's clear and ignores its Unit input.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler

internal class ClearAppFlowsUseCase(private val handler: AppFlowHandler) : AppFlowUseCase<Unit, Unit> {
    override operator fun invoke(input: Unit) {
        handler.clear()
    }
}
