package com.instabug.library.sessionreplay

import com.instabug.library.SessionSyncListener
import com.instabug.library.sessionreplay.configurations.FeatureConfigurations
import java.util.concurrent.Future

/** The host app's entry to session replay. */
object SessionReplay {

    /** Asks [listener] about each finished session before it is uploaded; null stops asking. */
    @JvmStatic
    fun setSyncCallback(listener: SessionSyncListener?) {
        // The syncer reads this through a lambda each time, so a change takes effect whether it is
        // made before or after start.
        SessionReplayDependencies.syncListener = listener
    }

    /** Gives the running session's replay link, or null when there is none; null before the library's start. */
    @JvmStatic
    fun getSessionReplayLink(): Future<*>? = SessionReplayDependencies.coordinator?.submitRunningSessionIdQuery()

    @JvmStatic
    fun setEnabled(enabled: Boolean) = change { it.setEnabled(enabled) }

    @JvmStatic
    fun setInstabugLogsEnabled(enabled: Boolean) = change { it.setIbgLogsEnabledSdk(enabled) }

    @JvmStatic
    fun setUserStepsEnabled(enabled: Boolean) = change { it.setUserStepsEnabledSdk(enabled) }

    /**
     * Before start there is no coordinator, and the change is dropped rather than kept for later.
     */
    private fun change(change: (FeatureConfigurations) -> Unit) {
        SessionReplayDependencies.coordinator?.handleRuntimeConfigChange(change)
    }
}
