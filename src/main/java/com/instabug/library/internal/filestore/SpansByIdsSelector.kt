package com.instabug.library.internal.filestore

/**
 * Selects all span directories matching the given list of ids.
 */
internal class SpansByIdsSelector(
    private val idsList: List<String>
) : SpansSelector {
    override fun invoke(input: SpanDirectory): List<Directory> {
        // Matches on the directory name only; duplicate ids change nothing, and an empty list
        // selects no spans.
        return input.spans.filter { it.name in idsList }
    }
}
