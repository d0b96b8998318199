package com.instabug.library.internal.filestore

/**
 * Selects all span directories along with its parent from a directory.
 */
internal class SpansAndParentSelector : SpansSelector {
    override fun invoke(input: SpanDirectory): List<Directory> {
        val spans = input.spans.toMutableList()
        // The parent goes last in the list, after every span, and is skipped when null.
        input.directory?.let(spans::add)
        return spans
    }
}
