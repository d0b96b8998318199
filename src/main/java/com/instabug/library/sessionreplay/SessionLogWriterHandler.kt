/*
 * Forwards each session log it is invoked with straight to the store's write, with no filtering or
 * buffering.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.sessionreplay.model.SessionLog

internal class SessionLogWriterHandler(
    private val store: SessionLogStore,
) : LogHandler<SessionLog> {

    fun saveLog(log: SessionLog) {
        store.write(log)
    }

    override fun invoke(input: SessionLog) = saveLog(input)
}
