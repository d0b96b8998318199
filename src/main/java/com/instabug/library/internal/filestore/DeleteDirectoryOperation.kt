/*
 * Deletes a directory and everything under it when it exists, and only logs when it is already
 * gone. Exceptions thrown inside are caught by runCatching and handed to reportFailure with an
 * error message.
 */
package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.deleteRecursivelyDefensive
import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logWithMessage
import com.instabug.library.util.extenstions.reportFailure
import com.instabug.library.util.extenstions.takeIfExists

/**
 * Deletes a given directory. It will report if any error occurs.
 */
internal class DeleteDirectoryOperation : FileOperation<Directory, Unit> {

    override fun invoke(input: Directory) {
        kotlin.runCatching {
            "[File Op] Deleting directory $input".logDebug()

            // takeIfExists yields null for a missing directory, which skips the deletion and takes
            // the log branch instead.
            input
                .takeIfExists()
                ?.deleteRecursivelyDefensive()
                ?: "[File Op] Directory doesn't exist (already deleted)".logDebug()
        }.reportFailure(message = logWithMessage("[File Op] Error while deleting directory."))
    }
}
