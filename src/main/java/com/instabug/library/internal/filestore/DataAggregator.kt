package com.instabug.library.internal.filestore

import org.json.JSONArray
import org.json.JSONObject

/** Collects JSON items into one array. */
interface DataAggregator {
    /**
     * Returns every item added so far, gathered into one JSON array.
     */
    fun aggregate(): JSONArray
    fun add(data: JSONObject)
}
