package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logWithMessage
import com.instabug.library.util.extenstions.mkdirDefensive
import com.instabug.library.util.extenstions.reportFailure
import com.instabug.library.util.extenstions.takeUnlessExists

/**
 * Creates directory denoted by given [Directory] if its not exists.
 * It will report if any error occurs.
 */
internal class MakeDirectoryOperation : FileOperation<Directory, Unit> {

    override fun invoke(input: Directory) {
        kotlin.runCatching {
            "[File Op] Making directory $input.".logDebug()

            // An existing directory is only logged. Parents are not created here, so a missing
            // parent leaves the directory uncreated; thrown errors are reported.
            input
                .takeUnlessExists()
                ?.mkdirDefensive()
                ?: "[File Op] Directory already exists.".logDebug()
        }.reportFailure(message = logWithMessage("[File Op] Error while making directory."))
    }
}
