package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.logWithMessage
import com.instabug.library.util.extenstions.reportFailure

/**
 * Runs the [operation] on directory selected from parent by given [directorySelector]
 *
 * @param directorySelector Used to select a directory from it parent.
 * @param operation Represent the operation to be executed.
 */
internal class SelectedDirectoryOperation(
    private val directorySelector: DirectorySelector,
    private val operation: FileOperation<Directory, Any?>
) : FileOperation<Directory, Any?> {

    override fun invoke(input: Directory): Any? {
        return kotlin.runCatching {
            "[File Op] Operating on directory from parent $input".logDebug()

            // Null means either no directory was selected or the operation returned null; callers
            // cannot tell these apart. Thrown failures also become null after being reported.
            directorySelector(input)
                ?.let { directory ->
                    "[File Op] Selected directory $directory for operations".logVerbose()
                    operation(directory)
                }
                ?: run {
                    "[File Op] Directory selector produced null or operation result is null".logDebug()
                    null
                }
        }.reportFailure(default = null, message = logWithMessage("[File Op] Error while operating on directory"))
    }
}
