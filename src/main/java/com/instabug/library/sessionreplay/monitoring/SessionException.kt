/*
 * Session replay failure types. Each subclass fixes the error name the monitor counts it under,
 * with a path as the message or a cause attached.
 */
package com.instabug.library.sessionreplay.monitoring

/** A session replay failure, counted by the monitor under [errorName]. */
open class SessionException(
    val errorName: String,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)

/**
 * Its error name stays the same whatever the cause was.
 */
class SessionReplayException(cause: Throwable?) : SessionException("bitmap_compression_failed", cause = cause)

/**
 * The path is stored as the message, with no cause.
 */
class CompressedLogsMissingException(path: String) : SessionException("file_missing", path)

class DirectoryCreationException(path: String) : SessionException("directory_creation_failed", path)

class FileWriteException(cause: Throwable) : SessionException("file_write_failed", cause = cause)

class CompressionFailedException(cause: Throwable) : SessionException("logs_compression_failed", cause = cause)

class SessionLogWriteException(cause: Throwable) : SessionException("log_write_failed", cause = cause)

class SessionLogsZipException(cause: Throwable) : SessionException("screenshots_zip_failed", cause = cause)
