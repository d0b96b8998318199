package com.instabug.apm.screenloading.validator

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.SanitizationValidator

/** Screen loading may run only while its gate (APM and screen loading on) is open. */
internal class ScreenLoadingValidator(
    private val configurationProvider: ApmConfigurationProvider,
    private val logger: InternalLogger
) : SanitizationValidator {
    /**
     * Reads the APM flag on each call and logs only on refusal. The item itself is not looked at.
     */
    override fun isValid(item: Any?): Boolean = configurationProvider.isApmFeatureEnabled.also {
        if (!it) logger.e("Screen loading wasn't captured as the feature is disabled.")
    }
}

/** Accepts any present item. */
internal class DefaultScreenLoadingValidator : SanitizationValidator {
    /**
     * Null is refused without a log.
     */
    override fun isValid(item: Any?): Boolean = item != null
}
