package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.takeIfExists

/**
 * Filters out the [Directory] selected by the given [DirectorySelector] if it doesn't exist.
 *
 * @param directorySelector input [DirectorySelector].
 */
internal class ExistingDirectoryFilter(
    private val directorySelector: DirectorySelector
) : DirectorySelector {
    override fun invoke(input: Directory): Directory? {
        // A null from the wrapped selector passes through as null; only an existing result is
        // returned.
        return directorySelector(input)?.takeIfExists()
    }
}
