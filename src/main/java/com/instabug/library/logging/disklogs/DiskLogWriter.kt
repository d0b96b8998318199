package com.instabug.library.logging.disklogs

import android.content.Context
import com.instabug.library.model.LogEntry
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

/**
 * Writes log lines to the day's file in the logs directory on its own thread, which starts with
 * the writer and ends when it is interrupted. A full file is followed by a new one; once the
 * current file is near full, older files are deleted.
 */
internal class DiskLogWriter(private val context: Context) : Thread("IBG-DiskLogWriter") {
    private val tasks = LinkedBlockingQueue<Runnable>()
    private val logsDirectory = File(context.filesDir, "logs")

    init {
        // A daemon thread never keeps the process alive.
        isDaemon = true
        // The thread starts here, so tasks and logsDirectory must be set first. Keep new fields
        // above this block.
        start()
    }

    fun addLogEntry(logEntry: LogEntry) = with(logEntry) { writeLog(tag, message, threadName, time) }

    fun writeLog(tag: String?, message: String?, threadName: String?, time: Long) {
        // Queued rather than written here, so callers never wait on disk.
        tasks.offer(Runnable { append("$time $threadName $tag: $message") })
    }

    /** Deletes the log file named after [id]. */
    fun removeLog(id: Long) {
        tasks.offer(Runnable { File(logsDirectory, "$id.txt").delete() })
    }

    override fun run() {
        try {
            while (!isInterrupted) tasks.take().run()
        } catch (e: InterruptedException) {
            // Interrupted by toggleLogWriter(0): pending lines are dropped.
        }
    }

    private fun append(line: String) {
        if (!logsDirectory.exists()) logsDirectory.mkdirs()
        // With no latest file, the line is dropped.
        var logFile = DiskLogHelper.getLatestLogFile(logsDirectory) ?: return
        // A full file starts a new one. Otherwise, a near-full file with others beside it deletes
        // the oldest.
        if (DiskLogHelper.isLogFileFull(logFile)) {
            logFile = DiskLogHelper.createLogFile(logsDirectory) ?: return
        } else if (DiskLogHelper.isLogFileNearFull(logFile) && (logsDirectory.listFiles()?.size ?: 0) > 1) {
            DiskLogHelper.deleteOldestLogFile(logsDirectory)
        }
        DiskLogOperation(logFile, line).execute(context)
    }
}
