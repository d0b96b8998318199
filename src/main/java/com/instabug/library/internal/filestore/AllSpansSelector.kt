package com.instabug.library.internal.filestore

/**
 * Selects all span directories of the given parent.
 */
internal class AllSpansSelector : SpansSelector {
    override fun invoke(input: SpanDirectory): List<Directory> {
        // Returns the span list as is, without filtering or copying.
        return input.spans
    }
}
