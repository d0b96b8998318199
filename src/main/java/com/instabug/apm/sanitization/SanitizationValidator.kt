package com.instabug.apm.sanitization

/**
 * Checks an item before an API acts on it; a refusal is logged by the validator.
 */
fun interface SanitizationValidator {
    /**
     * Returns false to refuse the item; the item may be null.
     */
    fun isValid(item: Any?): Boolean
}
