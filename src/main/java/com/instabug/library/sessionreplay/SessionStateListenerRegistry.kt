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
     * Not synchronized, unlike addListener, so a listener added during notification may change the
     * list while it is being iterated.
     */
    override fun notifyListeners(isEnabled: Boolean) {
        listeners.forEach { it.onStateChanged(isEnabled) }
    }
}
