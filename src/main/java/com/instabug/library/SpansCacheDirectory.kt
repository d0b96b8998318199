package com.instabug.library

import java.io.File

/** A cache directory holding one sub-directory per span (session). */
internal interface SpansCacheDirectory {
    /**
     * Null when the directory can't be resolved.
     */
    fun getSpanDirectory(spanId: String): File?
}

/** The repro screenshots of each session, under the app's files directory. */
internal object ReproScreenshotsCacheDirectory : SpansCacheDirectory {
    /**
     * Null before Instabug.start stored the context. The path is only built, never created.
     */
    override fun getSpanDirectory(spanId: String): File? =
        Instabug.getApplicationContext()?.let { File(it.filesDir, "instabug/repro-screenshots/$spanId") }
}
