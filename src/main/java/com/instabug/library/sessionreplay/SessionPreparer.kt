package com.instabug.library.sessionreplay

/** Gets finished sessions ready for upload. */
fun interface SessionPreparer {
    fun evaluateSessionReplay()
}
