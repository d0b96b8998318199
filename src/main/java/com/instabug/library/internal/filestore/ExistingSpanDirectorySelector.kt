package com.instabug.library.internal.filestore

/**
 * Selects the directory of the span directory (aka its parent) if it exists.
 */
internal class ExistingSpanDirectorySelector : SpanSelector {
    override fun invoke(input: SpanDirectory): Directory? {
        // Yields null both when the span directory has no directory and when that directory is
        // missing on disk.
        return input.directory?.takeIf { it.exists() }
    }
}
