package com.instabug.library.internal.filestore

/**
 * Selects the parent directory of the given span directory
 */
internal class ParentDirectorySelector : SpanSelector {
    override fun invoke(input: SpanDirectory): Directory? {
        // Unlike the existing-directory selector, this returns the directory even if it is absent
        // on disk.
        return input.directory
    }
}
