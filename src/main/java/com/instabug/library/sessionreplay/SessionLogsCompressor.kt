/*
 * Gzips a session's logs file into its compressed logs file and then deletes the plain logs;
 * compressOperation exposes this as a FileOperation on SessionDirectory. A missing logs file is a
 * no-op, and any failure along the way is rethrown as CompressionFailedException.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.sessionreplay.monitoring.CompressedLogsMissingException
import com.instabug.library.sessionreplay.monitoring.CompressionFailedException
import com.instabug.library.util.extenstions.copyFrom
import com.instabug.library.util.extenstions.createNewFileDefensive
import com.instabug.library.util.extenstions.deleteDefensive
import com.instabug.library.util.extenstions.mkdirsDefensive
import com.instabug.library.util.extenstions.takeIfExists
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPOutputStream

internal val compressOperation = FileOperation<SessionDirectory, Unit> { directory ->
    compressLogs(directory)
}

private fun compressLogs(sessionDirectory: SessionDirectory) {
    runCatching {
        val inputFile = sessionDirectory.logsFile
        // No logs file means nothing to compress, so the compressed file is left untouched.
        if (inputFile.exists()) {
            FileInputStream(inputFile).use { input ->
                val compressedFile = sessionDirectory.compressedLogsFile
                val parent = compressedFile.parentFile
                if (parent != null && !parent.exists()) {
                    parent.mkdirsDefensive()
                }
                if (!compressedFile.exists()) {
                    compressedFile.createNewFileDefensive()
                }
                // If the file still does not exist after the create attempt,
                // CompressedLogsMissingException is thrown and then wrapped by onFailure like any
                // other error.
                compressedFile.takeIfExists()?.let { existingFile ->
                    GZIPOutputStream(FileOutputStream(existingFile)).use {
                        it.copyFrom(input)
                    }
                    Unit
                } ?: throw CompressedLogsMissingException(sessionDirectory.compressedLogsFile.toString())
            }
            // This runs only after use has closed both streams, so the gzip trailer is written
            // before the source goes; on any earlier exception the plain logs are kept.
            inputFile.deleteDefensive()
        }
    }.onFailure { throwable ->
        throw CompressionFailedException(throwable)
    }
}
