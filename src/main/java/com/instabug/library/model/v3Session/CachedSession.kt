package com.instabug.library.model.v3Session

/** A session as kept in the sessions table. */
data class CachedSession(
    val id: String,
    val metadata: String?,
    val durationMicros: Long,
    val info: SessionInfo
)

/**
 * Stored on each session row; os holds "android " plus the SDK level, e.g. "android 33".
 */
data class SessionInfo(val appToken: String, val os: String, val userId: String?)
