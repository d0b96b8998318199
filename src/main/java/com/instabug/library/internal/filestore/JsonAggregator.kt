package com.instabug.library.internal.filestore

import org.json.JSONArray
import org.json.JSONObject

/**
 * A json implementation of [DataAggregator].
 */
internal class JsonAggregator : DataAggregator {

    /**
     * One array for the instance's lifetime: added items are never cleared, and aggregate hands
     * back this same array.
     */
    private val items = JSONArray()

    //region DataAggregator
    override fun aggregate(): JSONArray {
        return items
    }

    override fun add(data:JSONObject){
        items.put(data)
    }

    //endregion
}
