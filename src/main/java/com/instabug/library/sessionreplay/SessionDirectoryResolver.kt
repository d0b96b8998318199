/*
 * Resolves one session's SessionDirectory under the given base directory, returning it only when
 * its filesDirectory already exists on disk.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import java.io.File

internal class SessionDirectoryResolver(
    private val sessionId: String
) : FileOperation<File, SessionDirectory?> {
    override fun invoke(input: File): SessionDirectory? {
        val sessionDirectory = SessionDirectory(
            sessionId = sessionId,
            baseDirectory = input,
        )
        // Callers get null, not an object, for a session with no files directory.
        return if (sessionDirectory.filesDirectory.exists()) {
            sessionDirectory
        } else {
            null
        }
    }
}
