package com.instabug.library.sessionreplay.model

import org.json.JSONObject

/** One entry of a session's replay: its type (USER_STEP, SCREENSHOT, NETWORK_LOG, IBG_LOG) and its JSON line. */
open class SessionLog(
    val logType: String,
    open val srJsonRep: JSONObject?,
)
