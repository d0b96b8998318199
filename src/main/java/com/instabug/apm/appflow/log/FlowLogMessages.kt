/*
 * Builds the user-facing messages for app flows as InternalLogger extensions, filling %R-style
 * placeholders with String.replace before logging. Most messages go out at error level; a null
 * argument is substituted as an empty string.
 */
package com.instabug.apm.appflow.log

import com.instabug.apm.logger.internal.InternalLogger

internal fun InternalLogger.logFlowNameEmpty() {
    e("flow wasn't created. flow name can't be empty or null.")
}

/**
 * A null key is shown as empty quotes in the message.
 */
internal fun InternalLogger.logInvalidAttributeKey(key: String?) {
    e(
        "Flow attribute wasn't added to \"%R\". Flow attribute key can't be null or empty string."
            .replace("%R", key ?: "")
    )
}

internal fun InternalLogger.logNoFlowForAttribute(name: String) {
    e(
        "Can’t set flow attribute, No flow existing with name %R, please start the flow by calling startFlow first."
            .replace("%R", name)
    )
}

/**
 * Logged through a different logger level than the user-facing warnings, which are all logged as errors.
 */
internal fun InternalLogger.logDroppedFlowsCount(count: Int) {
    // The count is turned into text before it replaces the placeholder.
    i(
        "Flows dropped count: %R"
            .replace("%R", count.toString())
    )
}

/**
 * %R1 is replaced before %R2, so a value name that itself contains the text %R2 is substituted
 * again by the second replace.
 */
internal fun InternalLogger.logAttributeValueTooLong(flowName: String?, valueName: String?) {
    e(
        "Flow attribute \"%R1\" wasn't added to \"%R2\" as it was too long. Please limit attribute value names to 60 characters."
            .replace("%R1", valueName ?: "")
            .replace("%R2", flowName ?: "")
    )
}

internal fun InternalLogger.logAttributeValueEmpty(flowName: String?, valueName: String?) {
    e(
        "Flow attribute \"%R1\" wasn't added to \"%R2\". Flow attribute value can't be empty string."
            .replace("%R1", valueName ?: "")
            .replace("%R2", flowName ?: "")
    )
}

/**
 * The API name replaces the single placeholder.
 */
internal fun InternalLogger.logApiNotCalled(apiName: String) {
    e(
        "%R wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.examplesoft.example/reference#enable-or-disable-apm"
            .replace("%R", apiName)
    )
}

internal fun InternalLogger.logAttributeKeyTooLong(flowName: String?, valueName: String?) {
    e(
        "Flow attribute \"%R1\" wasn't added to \"%R2\" as it was too long. Please limit attribute key names to 30 characters."
            .replace("%R1", valueName ?: "")
            .replace("%R2", flowName ?: "")
    )
}

/**
 * The numeric limit is turned into text and fills %R3 after the two name placeholders.
 */
internal fun InternalLogger.logMaxTraceAttributesReached(
    flowName: String?,
    valueName: String?,
    maxAttributesCount: Int,
) {
    e(
        "Flow attribute \"%R1\" wasn't added to \"%R2\". Max allowed trace attributes reached. Please note that you can add up to %R3 attributes to the same flow"
            .replace("%R1", valueName ?: "")
            .replace("%R2", flowName ?: "")
            .replace("%R3", maxAttributesCount.toString())
    )
}

/**
 * Uses the same single-placeholder pattern as the other messages, with the API name filled in.
 */
internal fun InternalLogger.logFeatureDisabled(apiName: String) {
    e(
        "%R wasn't called as the feature seems to be disabled for your Examplesoft company account. Please contact support for more information."
            .replace("%R", apiName)
    )
}

/**
 * Uses the warning level; the 150-character limit appears only in the message.
 */
internal fun InternalLogger.logFlowNameTruncated(name: String) {
    w(
        "Flow %R was truncated as it was too long. Please limit trace names to 150 characters. please refer to the docs (https://docs.examplesoft.example/docs/android-app-flows)"
            .replace("%R", name)
    )
}

internal fun InternalLogger.logNoFlowToEnd(name: String) {
    e(
        "Can’t end flow, No flow existing with name %R, please start the flow by calling startFlow first."
            .replace("%R", name)
    )
}

/**
 * The message says the existing flow with the same name is abandoned and a new one started.
 */
internal fun InternalLogger.logFlowAlreadyStarted(name: String) {
    e(
        "A flow with name %R already started, It will be abandoned and a new flow with the same name will be started."
            .replace("%R", name)
    )
}
