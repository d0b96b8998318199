/*
 * Turns a raw composable name into the form used for screen traces: it trims the name, rejects it
 * when blank, and cuts it to a maximum length, logging a message that explains each rejection or
 * cut.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.map.Mapper

private const val TRUNCATED_NAME_MESSAGE = "Composable screen trace name \"\$s\" was truncated as it was too long. Please limit composable names to \$L characters."

private const val EMPTY_NAME_MESSAGE = "Composable screen trace wasn't created. Composable screen trace name can't be empty or null."

internal class ComposableNameMapper(
    private val maxLength: Int,
    private val logger: InternalLogger
) : Mapper<String, String?> {

    fun sanitizeName(from: String): String? {
        val trimmed: String = from.trim()

        if (trimmed.isEmpty()) {
            logger.e(EMPTY_NAME_MESSAGE)
            return null
        } else if (trimmed.length > maxLength) {
            logger.i(
                TRUNCATED_NAME_MESSAGE.replace("\$s", from)
                    .replace("\$L", maxLength.toString())
            )
            return trimmed.substring(0, maxLength)
        }

        return trimmed
    }

    override fun map(input: String): String? = sanitizeName(input)
}
