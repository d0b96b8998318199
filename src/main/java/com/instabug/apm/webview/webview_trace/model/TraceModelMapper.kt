package com.instabug.apm.webview.webview_trace.model

import com.instabug.library.map.Mapper
import java.util.concurrent.TimeUnit

/**
 * Maps a trace to its stored form; a trace whose page has not finished has none.
 */
internal class TraceModelMapper : Mapper<TraceModel, MappedTraceModel?> {
    override fun map(from: TraceModel): MappedTraceModel? {
        val end = from.endTime ?: return null
        // isPartial is progress below 100, apart from shouldRecord. Example: start and end
        // 2,500,000 ns apart store a duration of 2500.
        return MappedTraceModel(
            from.url,
            from.position,
            from.startTime.getTimeStampMicro(),
            TimeUnit.NANOSECONDS.toMicros(end.nanoTime - from.startTime.nanoTime),
            from.progress < 100,
            from.vitals.toMap()
        )
    }
}
