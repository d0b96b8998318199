/*
 * Immutable finished-session summary for the host's listener.
 */
package com.instabug.library.sessionreplay.model

/** What the host's sync listener is told of a finished session. */
class SessionMetadata private constructor(
    val appToken: String,
    val os: String,
    val userId: String,
    val durationSeconds: Long,
    val isDurationFull: Boolean,
) {
    /**
     * The constructor is private, so this builder is the only way to make one; build copies its
     * fields in one step.
     */
    class Builder(
        private val appToken: String,
        private val os: String,
        private val userId: String,
        private val durationSeconds: Long,
        private val isDurationFull: Boolean,
    ) {
        fun build() = SessionMetadata(appToken, os, userId, durationSeconds, isDurationFull)
    }
}
