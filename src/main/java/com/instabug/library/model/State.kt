package com.instabug.library.model

import java.io.Serializable

/** The state of the app captured for a report, serialized into the session's snapshot file. */
class State : Serializable {
    var sessionId: String? = null
    var visualUserSteps: String? = null

    /** The feature flags as a JSON array of {"key", "value"} objects. */
    var featureFlags: String? = null

    companion object {
        /**
         * Changing it makes snapshots already on disk unreadable.
         */
        private const val serialVersionUID = 1L
    }
}
