/*
 * Applies an attribute event to a named flow after the configuration and attribute checks and
 * sanitizing. A non-null value updates the flow's attribute, or adds it if the flow is under the
 * store limit; a null value removes it. Before the handler is touched, a background-timeout check
 * runs on the event's millisecond timestamp. When that check reports true, the attribute is
 * dropped and a no-flow message is logged. The handler returns nullable results, and only an
 * explicit false leads to the fallback or logging paths.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logMaxTraceAttributesReached
import com.instabug.apm.appflow.log.logNoFlowForAttribute
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.ApmTimedEvent
import com.instabug.apm.sanitization.SanitizationValidator
import com.instabug.apm.sanitization.Sanitizer

internal class AddAttributeUseCase(
    private val handler: AppFlowHandler,
    private val logger: InternalLogger,
    private val configurationsValidator: SanitizationValidator,
    private val attributeValidator: SanitizationValidator,
    private val attributeSanitizer: Sanitizer,
    private val appFlowConfigurations: AppFlowConfigurations,
    private val refreshBackgroundFlowUseCase: AppFlowUseCase<Long, Boolean?>
) : AppFlowUseCase<ApmTimedEvent, Unit> {

    private fun logMaxAttributesReached(attribute: AppFlowAttribute, maxCount: Int) {
        logger.logMaxTraceAttributesReached(
            attribute.name,
            attribute.key,
            maxCount
        )
    }

    private fun logNoFlow(name: String?) {
        name?.let { logger.logNoFlowForAttribute(it) }
    }

    /**
     * Only an explicit true from the refresh use case counts; null or false lets the attribute
     * through.
     */
    private fun shouldRefreshBackground(attributeEvent: ApmTimedEvent) =
        (refreshBackgroundFlowUseCase.invoke(attributeEvent.timing.timeStampMillis) == true)
            .also { shouldRefresh ->
                if (shouldRefresh) {
                    logNoFlow((attributeEvent.payload as AppFlowAttribute).name)
                }
            }

    private fun addNewAttribute(
        attributeName: String?,
        name: String,
        key: String,
        value: String
    ) {
        // Only an explicit false is logged as a missing flow; a null result is silent.
        if (handler.addAttribute(name, key, value) == false) {
            logNoFlow(attributeName)
        }
    }

    private fun addAttributeBelowLimit(
        name: String,
        key: String,
        value: String,
        attr: AppFlowAttribute
    ): Int? {
        // A null count skips both the add and the limit log, and is returned unchanged.
        val currentSize = handler.getAttributeCount(name)
        currentSize?.let { size ->
            val maxCount = appFlowConfigurations.attributesStoreLimit
            // With a limit of 5, counts from 0 to 4 add the attribute and a count of 5 or more
            // only logs.
            if (size < maxCount) {
                addNewAttribute(
                    attr.name,
                    name,
                    key,
                    value
                )
            } else {
                logMaxAttributesReached(
                    attr,
                    maxCount
                )
            }
        }
        return currentSize
    }

    private fun removeAttribute(name: String, key: String): Boolean? =
        handler.removeAttribute(name, key)

    private fun setAttribute(
        name: String,
        key: String,
        value: String,
        attr: AppFlowAttribute
    ): Int? {
        // Only an explicit false from the update falls back to the limited add; true or null
        // returns null without adding.
        val isUpdated = handler.updateAttribute(name, key, value)
        return if (isUpdated == false) {
            addAttributeBelowLimit(name, key, value, attr)
        } else {
            null
        }
    }

    /**
     * attr is the payload before sanitizing and supplies the name for logs; attribute holds the
     * sanitized name, key and value. A null name or key does nothing.
     */
    private fun handleAttribute(attr: AppFlowAttribute, attribute: AppFlowAttribute) {
        attribute.name?.let { name ->
            attribute.key?.let { key ->
                val value = attribute.value
                // A null value removes the attribute.
                if (value != null) {
                    setAttribute(name, key, value, attr)
                } else {
                    removeAttribute(name, key)
                }
            }
        }
    }

    override fun invoke(event: ApmTimedEvent) {
        if (configurationsValidator.isValid(Unit)) {
            event.takeIf { attributeValidator.isValid(it.payload) }?.let {
                attributeSanitizer.sanitize(it.payload) as AppFlowAttribute?
            }?.let { sanitized ->
                Pair(event.payload, sanitized)
            }?.takeUnless {
                // The refresh check runs only once validation and sanitizing have both succeeded.
                shouldRefreshBackground(event)
            }?.let { handleAttribute(it.first as AppFlowAttribute, it.second) }
        }
    }
}
