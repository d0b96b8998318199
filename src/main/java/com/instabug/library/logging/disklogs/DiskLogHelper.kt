package com.instabug.library.logging.disklogs

import android.text.format.DateUtils
import com.instabug.library.internal.resolver.FeatureResolver
import com.instabug.library.util.FileUtils
import com.instabug.library.util.TimeUtils
import java.io.File

internal object DiskLogHelper {
    /**
     * Creates a log file named after the current timestamp
     *
     * @param logsDirectory: log files directory
     *
     * @return the log file, or null if it couldn't be created
     */
    @JvmStatic
    fun createLogFile(logsDirectory: File?): File? {
        logsDirectory?.let {
            // The file name is the epoch milliseconds plus ".txt", which getTimestampFromFileName
            // later parses back.
            val logFile = File("${it.absolutePath}/${TimeUtils.currentTimeMillis()}.txt")
            // Two calls in the same millisecond yield the same name, so an existing file is
            // returned as is.
            if (!logFile.exists()) {
                return if (logFile.createNewFile()) logFile else null
            }
            return logFile
        }
        return null
    }

    /**
     * Delete oldest log file
     *
     * @param logsDirectory: log files directory
     */
    @JvmStatic
    fun deleteOldestLogFile(logsDirectory: File?) {
        logsDirectory?.listFiles()?.takeIf { it.isNotEmpty() }?.run {
            val logFiles = toMutableList()
            // After the ascending sort by modification time, the first entry is the least recently
            // written file.
            FileUtils.sortByLastModifiedAsc(logFiles)
            logFiles.first().delete()
        }
    }

    /**
     * Check if log file is full (>= max capacity)
     *
     * @param logFile: log file to be checked
     *
     * @return true if full, otherwise false
     */
    @JvmStatic
    fun isLogFileFull(logFile: File?): Boolean {
        logFile?.let {
            // Falls back to 20000 when no log limits are resolved, and a file at exactly the limit
            // counts as full.
            val maxCapacity = FeatureResolver.getInstance().logLimits?.fullLogSize ?: FeatureResolver.DEFAULT_FULL_LOG_SIZE
            return FileUtils.getSize(logFile) >= maxCapacity
        }
        return false
    }

    @JvmStatic
    fun isLogFileNearFull(logFile: File): Boolean {
        // The near-full fallback is 5000, a quarter of the 20000 full-size fallback.
        val maxCapacity = FeatureResolver.getInstance().logLimits?.nearFullLogSize ?: FeatureResolver.DEFAULT_NEAR_FULL_LOG_SIZE
        return FileUtils.getSize(logFile) >= maxCapacity
    }

    /**
     * Gets the timestamp of log file from its name, or -1 if it can't be parsed
     */
    @JvmStatic
    fun getTimestampFromFileName(logFile: File?): Long = try {
        // For example, "1700000000000.txt" yields 1700000000000, while a name with other text
        // fails toLong and yields -1.
        logFile?.name
            ?.let { if (it.endsWith(".txt")) it.replace(".txt", "") else it }
            ?.toLong() ?: -1
    } catch (ex: Exception) {
        -1
    }

    @JvmStatic
    fun getLatestLogFile(logsDirectory: File?): File? {
        logsDirectory?.let {
            val files = logsDirectory.listFiles()
            if (files != null && files.isNotEmpty()) {
                val list: MutableList<File> = files.toMutableList()
                FileUtils.sortByLastModifiedAsc(list)
                // Only the most recently modified file is reused, and only if its name dates it to
                // today; otherwise a new file is started.
                return if (isLogFileFromToday(list.last())) list.last() else createLogFile(logsDirectory)
            }
        }
        return createLogFile(logsDirectory)
    }

    @JvmStatic
    fun isLogFileFromToday(logFile: File?): Boolean = logFile?.run {
        // A name that cannot be parsed gives -1, which is not today, so such files are never
        // reused.
        DateUtils.isToday(getTimestampFromFileName(logFile))
    } ?: false
}
