/*
 * Turns a core session into the foreground start event, carrying its id, start time in
 * microseconds and partial id.
 */
package com.instabug.library.model.v3Session

import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent.V3Session.V3StartedInForeground

object IBGSessionMapper {
    fun getAsForegroundStartEvent(session: IBGSession): V3StartedInForeground =
        V3StartedInForeground(session.id, session.startTime.startTimeMicros, session.partialId)
}
