package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.AllSpansSelector
import com.instabug.library.internal.filestore.DeleteDirectoryOperation
import com.instabug.library.internal.filestore.Directory
import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.internal.filestore.MakeDirectoriesOperation
import com.instabug.library.internal.filestore.MultiSpansOperation
import com.instabug.library.internal.filestore.SpanByIdSelector
import com.instabug.library.internal.filestore.SpanDirectory
import com.instabug.library.internal.filestore.SpanOperationFactory
import com.instabug.library.util.threading.OrderedExecutorService
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Future

interface SessionFilesManager {
    /** Runs [operation] on the base directory, after the file work queued before it. */
    fun <T> execute(operation: FileOperation<File, T>): Future<T>

    fun deleteFiles(operation: FileOperation<File?, Boolean>): Future<Boolean>
}

/** The folder of session replay: one span folder per session, named by its id. */
internal class SessionsSpanDirectory(parent: File) : SpanDirectory(parent, "session-replay") {
    /**
     * Only subfolders count as sessions, so files such as analytics.json beside them are skipped.
     * An unreadable folder gives an empty list.
     */
    override val spans: List<Directory>
        get() = listFiles()?.filter(File::isDirectory)?.map { Directory(this, it.name) }.orEmpty()
    override val directory: Directory
        get() = this
}

/** The session files on one ordered file queue, with the running session as the current span. */
internal class SessionSpanManager(
    private val root: SessionsSpanDirectory,
    private val executor: OrderedExecutorService,
) : SessionFilesManager {

    /**
     * Set by callers on any thread and read by tasks on the file queue's thread.
     */
    @Volatile
    private var currentSpanId: String? = null

    val currentSpanDirectory: SessionDirectory?
        get() = currentSpanId?.let { SessionDirectory(it, root) }

    /**
     * Every task goes to the one named queue, so file work runs in the order it was submitted.
     */
    private fun <T> submit(task: () -> T): Future<T> = executor.submit(FILES_QUEUE, Callable(task))

    fun setCurrentSpanId(spanId: String?) {
        // The id changes at once, but the folder is made on the queue, so writes queued after this
        // find it there. A null id ends the running session and touches no folders.
        currentSpanId = spanId
        spanId?.let { submit { MakeDirectoriesOperation()(Directory(root, it)) } }
    }

    /** Runs [operation] on the directories of all stored sessions. */
    fun <T> runQuery(operation: FileOperation<List<SessionDirectory>, T>): Future<T> = submit {
        operation(
            MultiSpansOperation(AllSpansSelector()) { SessionDirectory(it.name, root) }(root)
                .filterIsInstance<SessionDirectory>()
        )
    }

    /** Runs [operation] on the running session's directory; null when no session runs. */
    fun <T> runOnCurrentSpan(operation: FileOperation<SessionDirectory, T>): Future<T?> = submit {
        // The current id is read when the task runs, not when it is submitted, so a log queued
        // just before a session change lands in the new session.
        currentSpanDirectory?.let(operation::invoke)
    }

    fun <T> runOnSpans(operation: FileOperation<SpanDirectory, T>): Future<T> = submit { operation(root) }

    override fun <T> execute(operation: FileOperation<File, T>): Future<T> = submit { operation(root) }

    override fun deleteFiles(operation: FileOperation<File?, Boolean>): Future<Boolean> = submit { operation(root) }

    companion object {
        private const val FILES_QUEUE = "SR-files"

        /** Deletes the span folder of the session [sessionId]; true when it was there. */
        fun deleteSessionOperation(sessionId: String) = FileOperation<File?, Boolean> { root ->
            SpanOperationFactory(SpanByIdSelector(sessionId), DeleteDirectoryOperation())
                .execute(root as? SpanDirectory) != null
        }
    }
}
