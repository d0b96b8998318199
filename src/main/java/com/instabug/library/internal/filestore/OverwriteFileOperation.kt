/*
 * Replaces the contents of one file, picked inside the given directory by fileSelector, with the
 * UTF-8 text of the Cacheable's JSON. The file is never created here, so it must already exist.
 * Opening a FileOutputStream on it truncates the old bytes before writing. Failures are caught by
 * runCatching and passed to reportFailure.
 */
package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.logWithMessage
import com.instabug.library.util.extenstions.reportFailure
import com.instabug.library.util.extenstions.takeIfExists
import java.io.FileOutputStream

internal class OverwriteFileOperation(
    private val fileSelector: FileSelector,
    private val cacheable: Cacheable
) : FileOperation<Directory, Unit> {
    override fun invoke(input: Directory) {
        kotlin.runCatching {
            "[File Op] Overwriting file in parent directory $input".logDebug()

            fileSelector(input)
                ?.let { file ->
                    "[File Op] Selected $file for operations".logVerbose()
                    // A null selection or a missing file both end in the debug log below, and
                    // nothing is written.
                    file.takeIfExists()
                }
                ?.let { file ->
                    // The content is serialized before the stream is opened (and the file truncated),
                    // so a failed or empty serialization leaves the previous content.
                    cacheable
                        .toJson()
                        ?.toString()
                        ?.toByteArray(Charsets.UTF_8)
                        ?.let { bytes -> FileOutputStream(file).use { stream -> stream.write(bytes) } }
                }
                ?: "[File Op] Selected file doesn't exist".logDebug()

        }.reportFailure(message = logWithMessage("[File Op] Error while overwriting file."))
    }
}
