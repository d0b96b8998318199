package com.instabug.library.model.v3Session

import com.instabug.library.model.common.Session

/** A core (v3) session: it starts when the app comes to the foreground. */
data class IBGSession(
    override val id: String,
    val startTime: SessionStartTime,
    val partialId: UInt
) : Session

/** When the session started, in microseconds since the epoch, and whether the app was in the background. */
data class SessionStartTime(val startTimeMicros: Long, val isBackground: Boolean)
