/*
 * Single write entry for session logs, implemented by SessionLogQueue.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.sessionreplay.model.SessionLog

interface SessionLogStore {
    fun write(log: SessionLog)
}
