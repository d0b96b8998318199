package com.instabug.library.sessionreplay.model

import android.graphics.Bitmap
import org.json.JSONObject

/** A screenshot taken at [timestamp]; its line in the logs names the image file. */
class Screenshot(
    val timestamp: Long,
    var bitmap: Bitmap?,
) : SessionLog("SCREENSHOT", null) {

    val fileName: String = "$timestamp.jpg"

    override val srJsonRep: JSONObject
        get() = JSONObject().put("log_type", logType).put("timestamp", timestamp).put("file", fileName)

    /**
     * Frees the pixels at once and clears the reference, so later code sees null rather than a
     * recycled bitmap.
     */
    fun release() {
        bitmap?.recycle()
        bitmap = null
    }
}
