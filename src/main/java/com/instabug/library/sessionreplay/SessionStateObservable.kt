package com.instabug.library.sessionreplay

/** Told when session replay turns on or off. */
fun interface SyncState {
    fun onStateChanged(isEnabled: Boolean)
}

/**
 * Holds SyncState listeners and passes each on/off change to all of them.
 */
interface SessionStateObservable {
    fun addListener(listener: SyncState)
    fun notifyListeners(isEnabled: Boolean)
}
