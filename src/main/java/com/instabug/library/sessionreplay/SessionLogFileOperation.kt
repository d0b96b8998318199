/*
 * Appends one session log as a single UTF-8 JSON line to the session's logs file, creating the
 * parent directories and the file as needed, and returns the number of bytes written.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.sessionreplay.model.SessionLog
import com.instabug.library.sessionreplay.monitoring.CompressedLogsMissingException
import com.instabug.library.sessionreplay.monitoring.SessionLogWriteException
import com.instabug.library.util.extenstions.createNewFileDefensive
import com.instabug.library.util.extenstions.mkdirsDefensive
import com.instabug.library.util.extenstions.takeIfExists
import java.io.FileOutputStream

internal class SessionLogFileOperation(
    private val sessionLog: SessionLog
) : FileOperation<SessionDirectory, Int> {
    override fun invoke(input: SessionDirectory): Int = runCatching {
        // A log with no JSON form writes nothing and returns 0 straight out of invoke.
        val json = sessionLog.srJsonRep ?: return 0
        val data = json.toString().toByteArray(Charsets.UTF_8)

        // The count is the JSON byte length plus one for the newline, so 10 bytes of JSON yield
        // 11; any failure, including the missing-file case, leaves as a SessionLogWriteException.
        return input.logsFile.apply {
            parentFile?.takeIf { !it.exists() }?.mkdirsDefensive()
            takeIf { !it.exists() }?.createNewFileDefensive()
            takeIfExists()?.let { file ->
                FileOutputStream(file, true).use {
                    it.write(data)
                    it.write('\n'.code)
                }
            } ?: throw CompressedLogsMissingException(input.logsFile.toString())
        }.run { data.size + 1 }
    }.getOrElse { throwable ->
        throw SessionLogWriteException(throwable)
    }
}
