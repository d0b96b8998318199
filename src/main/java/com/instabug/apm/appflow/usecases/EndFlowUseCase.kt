/*
 * Ends a named flow at the event's micro time, after the configuration and name checks, sanitizing
 * and event conversion. A background-timeout check on the millisecond timestamp runs first. When
 * it reports true, the end is skipped and a no-flow-to-end message is logged. If the handler
 * returns false, the same message is logged; true or null stays silent.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logNoFlowToEnd
import com.instabug.apm.appflow.validate.ApmEventSanitizer
import com.instabug.apm.appflow.validate.AppFlowValidator
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.ApmEventConverter
import com.instabug.apm.model.ApmTimedEvent
import com.instabug.apm.sanitization.SanitizationValidator
import com.instabug.apm.sanitization.Sanitizer

internal class EndFlowUseCase(
    private val handler: AppFlowHandler,
    private val logger: InternalLogger,
    private val configurationsValidator: SanitizationValidator,
    private val flowNameValidator: SanitizationValidator,
    private val flowNameSanitizer: Sanitizer,
    private val refreshBackgroundFlowUseCase: AppFlowUseCase<Long, Boolean?>
) : AppFlowUseCase<ApmTimedEvent, Unit> {

    private fun isConfigurationValid(): Boolean = configurationsValidator.isValid(Unit)

    private fun logFlowName(name: String?) = name?.let {
        logger.logNoFlowToEnd(it)
    }

    /**
     * The payload is the validated flow name, so it is never null here.
     */
    private fun tryEndFlow(e: ApmTimedEvent): Boolean? {
        return handler.endFlow(
            e.payload as String,
            e.timing.microTime
        )
    }

    /**
     * Only an explicit true skips the end; null or false lets it continue.
     */
    private fun refreshBackgroundFlow(e: ApmTimedEvent, name: String?): Boolean {
        return (refreshBackgroundFlowUseCase.invoke(e.timing.timeStampMillis) == true)
            .also { shouldRefresh ->
                if (shouldRefresh) {
                    logFlowName(name)
                }
            }
    }

    override fun invoke(event: ApmTimedEvent) {
        if (isConfigurationValid()) {
            // Log messages use the raw payload name from before sanitizing, not the sanitized one.
            event.takeIf { AppFlowValidator.isValid(flowNameValidator, it) }
                ?.let { ApmEventSanitizer.sanitizeEvent(flowNameSanitizer, it) }
                ?.let(ApmEventConverter::convert)
                ?.takeUnless { refreshBackgroundFlow(it, event.payload as String?) }
                ?.let(::tryEndFlow)
                ?.takeIf { it == false }
                ?.run {
                    logFlowName(event.payload as String?)
                }
        }
    }
}
