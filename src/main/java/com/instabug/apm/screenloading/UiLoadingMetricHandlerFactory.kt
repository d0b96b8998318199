/*
 * Hands out whatever UiLoadingMetricHandler ApmServiceLocator.getUiLoadingMetricHandler returns,
 * on every create call.
 */
package com.instabug.apm.screenloading

import com.instabug.apm.di.ApmServiceLocator
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import com.instabug.library.factory.Factory

internal class UiLoadingMetricHandlerFactory : Factory<UiLoadingMetricHandler> {
    override fun create(): UiLoadingMetricHandler =
            ApmServiceLocator.getUiLoadingMetricHandler()
}
