package com.instabug.library.sessionreplay

import com.instabug.library.util.extenstions.deleteRecursivelyDefensive
import java.io.File

/** The files of one session under the base directory: logs (plain, then gzipped) and screenshots (folder, then zip). */
class SessionDirectory(
    val sessionId: String,
    baseDirectory: File,
) {
    /**
     * All paths derive from the session id. Nothing is created on disk here.
     */
    val filesDirectory = File(baseDirectory, sessionId)
    val logsFile = File(filesDirectory, "logs.txt")
    val compressedLogsFile = File(filesDirectory, "logs.gz")
    val screenshotsFilesDirectory = File(filesDirectory, "screenshots")
    val zipFile = File(filesDirectory, "screenshots.zip")

    /**
     * Removes the whole session folder, logs and screenshots included.
     */
    fun deleteFilesDirectory(): Boolean = filesDirectory.deleteRecursivelyDefensive()
}
