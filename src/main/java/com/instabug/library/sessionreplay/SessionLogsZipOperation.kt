/*
 * Moves a session's screenshot files into a zip archive: every regular file directly inside the
 * screenshots directory becomes one entry named by its file name, and the directory is deleted
 * once the archive stream is closed. Any failure is rethrown as SessionLogsZipException.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.sessionreplay.monitoring.CompressedLogsMissingException
import com.instabug.library.sessionreplay.monitoring.SessionLogsZipException
import com.instabug.library.util.extenstions.copyFrom
import com.instabug.library.util.extenstions.createNewFileDefensive
import com.instabug.library.util.extenstions.mkdirsDefensive
import com.instabug.library.util.extenstions.takeIfExists
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class SessionLogsZipOperation : FileOperation<SessionDirectory, Unit> {

    private fun SessionDirectory.zipOutputStream(): ZipOutputStream {
        return with(zipFile) {
            parentFile?.takeIf { !it.exists() }?.mkdirsDefensive()
            // FileOutputStream opens without append, so an existing zip file is overwritten rather
            // than extended.
            takeIf { !exists() }?.createNewFileDefensive()
            takeIfExists()?.let { file ->
                ZipOutputStream(FileOutputStream(file))
            } ?: throw CompressedLogsMissingException(zipFile.toString())
        }
    }

    override fun invoke(input: SessionDirectory) {
        runCatching {
            // A missing, empty or directory-only screenshots directory leaves both the zip file
            // and the directory untouched.
            input.screenshotsFilesDirectory.listFiles().takeIf { !it.isNullOrEmpty() }
                ?.filter { !it.isDirectory }
                ?.takeIf { it.isNotEmpty() }
                ?.run {
                    input.zipOutputStream().use { zos ->
                        forEach { file ->
                            zos.addFileToZip(file)
                        }
                    }
                    // Runs only after use has closed the stream and is skipped when writing
                    // throws, so screenshots stay on disk until an archive exists.
                    input.screenshotsFilesDirectory.deleteRecursively()
                }
        }.onFailure {
            throw SessionLogsZipException(it)
        }
    }

    private fun ZipOutputStream.addFileToZip(file: File) {
        FileInputStream(file).use { fis ->
            putNextEntry(ZipEntry(file.name))
            copyFrom(fis)
        }
    }
}
