/*
 * Writes one screenshot's bitmap into a session's screenshots directory and returns the size in
 * bytes of the file it wrote. invoke makes sure the parent directory exists, streams the bitmap
 * through the compressor, releases the screenshot, then checks the file exists, passes its path to
 * InstabugCore.encryptBeforeMarshmallow and reads its length. Any exception along the way reaches
 * the caller wrapped in a FileWriteException.
 */
package com.instabug.library.sessionreplay

import android.net.Uri
import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.sessionreplay.bitmap.BitmapCompressor
import com.instabug.library.sessionreplay.model.Screenshot
import com.instabug.library.sessionreplay.monitoring.CompressedLogsMissingException
import com.instabug.library.sessionreplay.monitoring.DirectoryCreationException
import com.instabug.library.sessionreplay.monitoring.FileWriteException
import com.instabug.library.util.extenstions.deleteDefensive
import com.instabug.library.util.extenstions.mkdirsDefensive
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

class BitmapFileWriter(
    private val screenshot: Screenshot,
    private val compressor: BitmapCompressor,
) : FileOperation<SessionDirectory, Long> {

    override fun invoke(input: SessionDirectory): Long {
        val directory = input.screenshotsFilesDirectory
        val imageFilePath = screenshot.fileName
        val file = File(directory, imageFilePath)
        return runCatching {
            // Create the parent directory if it doesn't exist
            file.parentFile?.also { dir ->
                if (!dir.exists()) dir.mkdirsDefensive()
                // The directory is checked again after mkdirsDefensive because its result is not
                // used, so this check is the only thing that detects a failed creation.
                if (!dir.exists()) {
                    throw DirectoryCreationException(dir.toString())
                }
            }

            BufferedOutputStream(FileOutputStream(file)).use { output ->
                val bitmap = screenshot.bitmap ?: return@use
                runCatching {
                    compressor.compress(bitmap, output)
                }.onFailure {
                    // A partly written file is deleted before the compression error is rethrown,
                    // so no truncated image is left on disk.
                    file.deleteDefensive()
                }.getOrThrow()
            }
            // The screenshot is released only after the stream is closed, and this also happens
            // when the bitmap was null.
            screenshot.release()

            if (!file.exists()) {
                throw CompressedLogsMissingException(file.toString())
            }

            Uri.fromFile(file).path?.let {
                InstabugCore.encryptBeforeMarshmallow(it)
            }

            // The length is read after the encryption call, so it is the size of the file as it
            // finally sits on disk.
            file.length()
        }.getOrElse { e ->
            throw FileWriteException(e)
        }
    }
}
