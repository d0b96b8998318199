package com.instabug.library.percentagefeatures

import org.json.JSONObject

/** A feature rolled out to a percentage; stored as its serialised JSON string. */
class PercentageFeature {
    var percentage: Double = 0.0
    var full: Double = 0.0

    fun serialize(): String = JSONObject().put(KEY_PERCENTAGE, percentage).put(KEY_FULL, full).toString()

    /**
     * Missing keys fall back to 0.0. Invalid JSON throws JSONException and leaves both values
     * unchanged.
     */
    fun deserialize(serialized: String) {
        JSONObject(serialized).let {
            percentage = it.optDouble(KEY_PERCENTAGE, 0.0)
            full = it.optDouble(KEY_FULL, 0.0)
        }
    }

    private companion object {
        const val KEY_PERCENTAGE = "percentage"
        const val KEY_FULL = "full"
    }
}
