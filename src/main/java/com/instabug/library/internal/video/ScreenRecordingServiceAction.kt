package com.instabug.library.internal.video

object ScreenRecordingServiceAction {

    /**
     * STOP_TRIM_KEEP is the only action.
     */
    enum class CustomeActions {
        /** Stop the running recording, trimming and keeping what was recorded. */
        STOP_TRIM_KEEP
    }
}
