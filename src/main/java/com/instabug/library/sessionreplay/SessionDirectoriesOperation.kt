/*
 * Maps each session id onto a SessionDirectory under the given base directory, keeping the order
 * of sessionsIds, then hands the whole list to the wrapped operation and returns whatever it
 * returns.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import java.io.File

internal class SessionDirectoriesOperation(
    private val sessionsIds: List<String>,
    private val operation: FileOperation<List<SessionDirectory>, List<SessionDirectory>?>
) : FileOperation<File, List<SessionDirectory>?> {
    override fun invoke(input: File): List<SessionDirectory>? {
        return operation(
            sessionsIds.map { sessionId ->
                SessionDirectory(
                    sessionId = sessionId,
                    baseDirectory = input,
                )
            }
        )
    }
}
