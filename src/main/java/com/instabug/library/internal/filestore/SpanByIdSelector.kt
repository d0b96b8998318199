package com.instabug.library.internal.filestore

/**
 * Selects the span directory matching the given id.
 */
internal class SpanByIdSelector(
    private val spanId: String
) : SpanSelector {
    override fun invoke(input: SpanDirectory): Directory? {
        // Returns the first span whose name equals the id, or null when none matches.
        return input.spans.firstOrNull { it.name == spanId }
    }
}
