package com.instabug.library.internal.filestore

/**
 * Selects oldest span directory if the spans count is greater
 * than the [minimumCount].
 */
internal class OldestSpanSelector(
    private val minimumCount: Int
) : SpanSelector {
    override fun invoke(input: SpanDirectory): Directory? {
        val spans = input.spans
        // Example: with a minimum count of 3, four spans select the oldest one and three select
        // nothing.
        if (spans.size <= minimumCount) return null
        return spans.minByOrNull { it.lastModified() }
    }
}
