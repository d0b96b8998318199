package com.instabug.anr.model

import android.content.Context
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.model.State
import java.io.File
import java.io.InputStream

/** An ANR of an earlier session, made from its trace and the session's state. */
internal class AnrIncident private constructor(
    val metadata: IncidentMetadata,
    val sessionId: String,
    val mainThreadData: String,
    val threadsData: String,
    val state: State?,
    val screenshotsDir: File?,
    val isNonProminent: Boolean
) {
    /**
     * Not part of the constructor: set after building and stored by the cache as given.
     */
    var status: Int = 0
    var version: String? = null

    class Builder {
        /**
         * Reads and closes [trace]; a trace without a main thread gives no incident.
         */
        fun build(
            ctx: Context,
            trace: InputStream,
            state: State?,
            meta: IncidentMetadata,
            sessionId: String,
            screenshotsDir: File?,
            isNonProminent: Boolean
        ): AnrIncident? {
            // The whole trace is kept as threadsData; the main thread's block is cut out of it
            // below.
            val threadsData = trace.bufferedReader().use { it.readText() }
            // The block runs from the line starting with "main" in quotes up to the next blank
            // line. Example: `"main" ...`, `at a`, ``, `"t2"` gives the first two lines.
            val mainThreadData = threadsData.lineSequence()
                .dropWhile { !it.startsWith("\"main\"") }
                .takeWhile { it.isNotBlank() }
                .joinToString("\n")
                .takeIf { it.isNotEmpty() } ?: return null
            return AnrIncident(meta, sessionId, mainThreadData, threadsData, state, screenshotsDir, isNonProminent)
        }
    }
}
