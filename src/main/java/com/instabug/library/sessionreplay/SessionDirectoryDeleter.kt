/*
 * Builds the SessionDirectory for one session id under the given base directory and calls
 * deleteFilesDirectory on it, returning nothing.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import java.io.File

internal class SessionDirectoryDeleter(
    private val sessionId: String
) : FileOperation<File, Unit> {
    override fun invoke(input: File) {
        SessionDirectory(
            sessionId = sessionId,
            baseDirectory = input,
        ).deleteFilesDirectory()
    }
}
