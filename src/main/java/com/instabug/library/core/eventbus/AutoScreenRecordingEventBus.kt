/*
 * One shared bus for screen recording actions: the private constructor leaves getInstance as the
 * only access, so posters and subscribers share one list.
 */
package com.instabug.library.core.eventbus

import com.instabug.library.core.eventbus.eventpublisher.IBGEventBus
import com.instabug.library.internal.video.ScreenRecordingServiceAction

/** The actions sent to the running auto screen recording. */
class AutoScreenRecordingEventBus private constructor() : IBGEventBus<ScreenRecordingServiceAction.CustomeActions>() {

    companion object {
        private val instance = AutoScreenRecordingEventBus()

        @JvmStatic
        fun getInstance(): AutoScreenRecordingEventBus = instance
    }
}
