/*
 * Gates and cleans input to the app-flow API. One validator checks the APM and app-flow settings,
 * and the others check flow names and attributes against the limits below. Validators return false
 * and log the reason. Sanitizers return trimmed copies, and FlowNameSanitizer also logs when it
 * cuts a name.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.log.logApiNotCalled
import com.instabug.apm.appflow.log.logAttributeKeyTooLong
import com.instabug.apm.appflow.log.logAttributeValueEmpty
import com.instabug.apm.appflow.log.logAttributeValueTooLong
import com.instabug.apm.appflow.log.logFeatureDisabled
import com.instabug.apm.appflow.log.logFlowNameEmpty
import com.instabug.apm.appflow.log.logFlowNameTruncated
import com.instabug.apm.appflow.log.logInvalidAttributeKey
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.SanitizationValidator
import com.instabug.apm.sanitization.Sanitizer

/**
 * Character counts after trimming: a 160-character name is cut to its first 150, while an
 * over-long key or value is rejected rather than cut.
 */
private const val MAX_NAME_LENGTH = 150
private const val MAX_KEY_LENGTH = 30
private const val MAX_VALUE_LENGTH = 60

/** The API runs only with APM and app flows on; otherwise the reason is logged. */
internal class AppFlowConfigurationsValidator(
    private val apmConfigurations: ApmConfigurationProvider,
    private val appFlowConfigurations: AppFlowConfigurations,
    private val logger: InternalLogger,
    private val apiName: String
) : SanitizationValidator {
    /**
     * APM is checked first, so with both off only the API-not-called message is logged.
     */
    override fun isValid(item: Any?): Boolean = when {
        !apmConfigurations.isApmEnabled -> false.also { logger.logApiNotCalled(apiName) }
        !appFlowConfigurations.featureEnabled -> false.also { logger.logFeatureDisabled(apiName) }
        else -> true
    }
}

internal class FlowNameValidator(private val logger: InternalLogger) : SanitizationValidator {
    /**
     * A non-String, null or blank item fails and logs the empty-name message.
     */
    override fun isValid(item: Any?): Boolean =
        (item as? String).isNullOrBlank().not().also { if (!it) logger.logFlowNameEmpty() }
}

/** Trims the name and cuts it to 150 characters, logging the cut. */
internal class FlowNameSanitizer(private val logger: InternalLogger) : Sanitizer {
    /**
     * A non-String item gives null; padding is trimmed before the length check, so it does not
     * count toward the limit.
     */
    override fun sanitize(item: Any?): Any? = (item as? String)?.trim()?.let { name ->
        if (name.length > MAX_NAME_LENGTH) name.take(MAX_NAME_LENGTH).also { logger.logFlowNameTruncated(name) } else name
    }
}

/** The key must be non-blank and at most 30 characters; a value, when given, non-blank and at most 60. */
internal class FlowAttributeValidator(private val logger: InternalLogger) : SanitizationValidator {
    override fun isValid(item: Any?): Boolean {
        // Any other type fails without logging.
        val attribute = item as? AppFlowAttribute ?: return false
        val key = attribute.key?.trim()
        val value = attribute.value?.trim()
        when {
            // Key checks come before value checks, and each failing branch logs and falls through
            // to return false. A valid key with a null value passes.
            key.isNullOrEmpty() -> logger.logInvalidAttributeKey(attribute.key)
            key.length > MAX_KEY_LENGTH -> logger.logAttributeKeyTooLong(attribute.name, attribute.key)
            value == null -> return true
            value.isEmpty() -> logger.logAttributeValueEmpty(attribute.name, attribute.key)
            value.length > MAX_VALUE_LENGTH -> logger.logAttributeValueTooLong(attribute.name, attribute.key)
            else -> return true
        }
        return false
    }
}

/** Trims each part; the flow name is cut as the flow name sanitizer cuts it, without logging. */
internal class FlowAttributeSanitizer : Sanitizer {
    /**
     * Unlike the name, an over-long key or value is not cut here; a blank name becomes an empty
     * string.
     */
    override fun sanitize(item: Any?): Any? = (item as? AppFlowAttribute)?.run {
        AppFlowAttribute(name?.trim()?.take(MAX_NAME_LENGTH), key?.trim(), value?.trim())
    }
}
