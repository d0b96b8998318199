package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.handler.FlowCacheHandler
import com.instabug.apm.appflow.log.logFlowAlreadyStarted
import com.instabug.apm.appflow.validate.ApmEventSanitizer
import com.instabug.apm.appflow.validate.AppFlowValidator
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.ApmEventConverter
import com.instabug.apm.model.ApmTimedEvent
import com.instabug.apm.sanitization.SanitizationValidator
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.core.eventbus.AppStateEvent

internal class LogFlowUseCase(
    private val handler: AppFlowHandler,
    private val logger: InternalLogger,
    private val configurationsValidator: SanitizationValidator,
    private val flowNameValidator: SanitizationValidator,
    private val flowNameSanitizer: Sanitizer,
    private val appStateProvider: DependencyProvider<AppStateEvent?>,
    private val refreshBackgroundFlowUseCase: AppFlowUseCase<Long, Boolean?>
) : AppFlowUseCase<ApmTimedEvent, Unit> {

    private fun isConfigurationValid(): Boolean = configurationsValidator.isValid(Unit)

    // An unknown app state counts as background.
    private val isAppInBackground: Boolean
        get() = when (appStateProvider()) {
            // Foreground only when a non-background event is known.
            null, is AppStateEvent.BackgroundAppStateEvent -> true
            else -> false
        }

    /**
     * Adds the flow with both microsecond timestamps and the current background state.
     */
    private fun addFlow(e: ApmTimedEvent): Boolean? {
        return handler.addFlow(
            e.payload as String,
            e.timing.timeStampMicro,
            e.timing.microTime,
            isAppInBackground
        )
    }

    /**
     * Ends a running flow of the same name; logs an already-started message only when the handler
     * returns true for a named flow.
     */
    private fun abandonRunningFlow(e: ApmTimedEvent) {
        val name = e.payload as String
        handler.setFlowEndReason(name, FlowCacheHandler.END_REASON_FORCE_ABANDONED)
            ?.takeIf { it }
            ?.let { name }
            ?.run {
                logger.logFlowAlreadyStarted(this)
            }
    }

    /**
     * Steps run in order: refresh background flows, abandon a running flow of the same name, then
     * add the new one; the refresh result is ignored.
     */
    override fun invoke(event: ApmTimedEvent) {
        if (isConfigurationValid()) {
            event.takeIf { AppFlowValidator.isValid(flowNameValidator, it) }
                ?.let { ApmEventSanitizer.sanitizeEvent(flowNameSanitizer, it) }
                ?.let(ApmEventConverter::convert)?.let {
                    refreshBackgroundFlowUseCase.invoke(it.timing.timeStampMillis)
                    abandonRunningFlow(it)
                    addFlow(it)
                }
        }
    }
}
