/*
 * A contract that writes a session cache model into a JSON object the caller supplies. It returns
 * nothing.
 */
package com.instabug.apm.networking.mapping.sessions

import com.instabug.apm.cache.model.SessionCacheModel
import org.json.JSONObject

internal interface SessionJsonMapper {
    fun mapToJson(model: SessionCacheModel, sessionJsonObject: JSONObject)
}
