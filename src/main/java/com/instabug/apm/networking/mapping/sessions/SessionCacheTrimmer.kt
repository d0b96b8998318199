/*
 * A contract that takes a session id and its cache model and applies session limits to them.
 */
package com.instabug.apm.networking.mapping.sessions

import com.instabug.apm.cache.model.SessionCacheModel

internal interface SessionCacheTrimmer {
    fun applySessionLimits(sessionId: String, sessionCacheModel: SessionCacheModel)
}
