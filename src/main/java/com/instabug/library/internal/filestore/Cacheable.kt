package com.instabug.library.internal.filestore

import org.json.JSONObject

/** Data that can be written to a file as JSON. */
fun interface Cacheable {
    /**
     * The result may be null; writers must handle that.
     */
    fun toJson(): JSONObject?
}
