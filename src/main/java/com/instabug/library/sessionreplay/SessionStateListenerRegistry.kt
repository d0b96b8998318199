package com.instabug.library.sessionreplay

/**
 * Keeps listeners without duplicates and fans out the enabled state to each of them.
 */
internal class SessionStateListenerRegistry : SessionStateObservable {
    private val listeners = mutableListOf<SyncState>()

    @Synchronized
    override fun addListener(listener: SyncState) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Notifies a copy taken under the lock, so a listener added meanwhile never changes the list
     * while it is being iterated.
     */
    override fun notifyListeners(isEnabled: Boolean) {
        synchronized(this) { listeners.toList() }.forEach { it.onStateChanged(isEnabled) }
    }
}
