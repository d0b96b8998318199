package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logWithMessage
import com.instabug.library.util.extenstions.mkdirsDefensive
import com.instabug.library.util.extenstions.reportFailure
import com.instabug.library.util.extenstions.takeUnlessExists

/**
 * Creates directory denoted by given [Directory] with any necessary
 * intermediate directories if it's not exists.
 *
 * It will report if any error occurs.
 */
internal class MakeDirectoriesOperation : FileOperation<Directory, Unit> {

    override fun invoke(input: Directory) {
        kotlin.runCatching {
            "[File Op] Making directory $input with ancestors.".logDebug()
            // Same as the single-directory operation, but creates missing ancestors too; an
            // already existing directory is only logged, and thrown errors are reported, not
            // rethrown.
            input
                .takeUnlessExists()
                ?.mkdirsDefensive()
                ?: "[File Op] Directory already exists.".logDebug()
        }.reportFailure(message = logWithMessage("[File Op] Error while making directory with" +
                " ancestors."))
    }
}
