/*
 * Converts feature flags between IBGFeatureFlag, org.json and database rows. A single flag becomes
 * a {"key","value"} object. Arrays of such objects become either display strings or one
 * key-to-value object. A cursor of session rows becomes a map from session serial to its flags
 * array.
 */
package com.instabug.library.featuresflags.mappers

import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.internal.storage.cache.dbv2.IBGCursor
import com.instabug.library.util.extenstions.getLong
import com.instabug.library.util.extenstions.getString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun IBGFeatureFlag.asJsonObject(): JSONObject {
    return JSONObject().apply {
        put("key", key)
        // In org.json, putting a null value removes the entry, so a flag without a value yields an
        // object with only "key".
        put("value", value)
    }
}

fun featuresFlagsAsExperiments(ffArray: JSONArray): List<String> {
    return mutableListOf<String>()
        .let { displayablesList ->
            repeat(ffArray.length()) { index ->
                val ffJson = ffArray.optJSONObject(index)
                val key = ffJson.optString("key")
                val value = ffJson.optString("value")

                // optString reads a missing value as empty, giving "a -> b" for
                // {"key":"a","value":"b"} and just "a" when value is absent.
                displayablesList.add("$key${if (value.isEmpty()) "" else " -> ${ffJson.optString("value")}"}")
            }

            displayablesList
        }
}

fun featuresFlagsAsJson(ffArray: JSONArray): JSONObject {
    return JSONObject().apply {
        repeat(ffArray.length()) { index ->
            val ffJson = ffArray.optJSONObject(index)
            val key = ffJson.optString("key")
            val value = ffJson.optString("value")

            // A later entry with the same key overwrites an earlier one, and an absent value is
            // stored as "".
            this.put(key, value)
        }
    }
}

@Throws(JSONException::class)
internal fun IBGCursor.toSessionsFeaturesFlags(): Map<Long, JSONArray> = HashMap<Long, JSONArray>()
    .apply {
        while (this@toSessionsFeaturesFlags.moveToNext()) {
            val sessionSerial = this@toSessionsFeaturesFlags.getLong("session_serial")
            val featuresFlagsArray =
                JSONArray(this@toSessionsFeaturesFlags.getString("features_flags_array"))
            // Rows sharing a session_serial overwrite each other, so the last row read wins.
            this[sessionSerial] = featuresFlagsArray
        }
        // close the cursor
        this@toSessionsFeaturesFlags.close()
    }
