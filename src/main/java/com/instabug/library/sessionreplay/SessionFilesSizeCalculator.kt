/*
 * Estimates the bytes on disk for a list of session directories by summing, per session, a log
 * size and a screenshot size. Each part takes the first source that exists: the plain logs file,
 * else the compressed logs file, else 0; the screenshots directory total, else the zip file, else
 * 0.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import java.io.File

internal class SessionFilesSizeCalculator :
    FileOperation<List<SessionDirectory>, Long> {

    private val File.sizeOrNull: Long?
        get() = takeIf { it.exists() }?.length()

    private val SessionDirectory.compressedLogsFileSize: Long?
        get() = compressedLogsFile.sizeOrNull

    private val SessionDirectory.sessionSize: Long
        get() = primarySize + auxiliarySize

    /**
     * Uses logsFile when it exists, otherwise compressedLogsFile.
     */
    private val SessionDirectory.primarySize: Long
        get() = logsFileSize ?: compressedLogsFileSize ?: 0L

    /**
     * Sums the length of each direct child only; nested directories are not walked.
     */
    private val SessionDirectory.directorySize: Long?
        get() = screenshotsFilesDirectory
            .takeIf { it.exists() }
            ?.listFiles()
            ?.sumOf { it.length() }

    private val SessionDirectory.auxiliarySize: Long
        get() = directorySize ?: zipFileSize ?: 0L

    private val SessionDirectory.zipFileSize: Long?
        get() = zipFile.sizeOrNull

    private val SessionDirectory.logsFileSize: Long?
        get() = logsFile.sizeOrNull

    override fun invoke(input: List<SessionDirectory>): Long {
        return input.sumOf { it.sessionSize }
    }
}
