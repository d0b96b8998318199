package com.instabug.library.networkv2.request

/** Backend endpoints, relative to the base URL. */
object Endpoints {
    /**
     * Appended straight to the base URL by Request, so each one starts with a slash.
     */
    const val SESSION_LOGS = "/sessions/replay/logs"
    const val V3_SESSIONS = "/sessions/v3"
    const val SESSION_SCREENSHOTS = "/sessions/replay/screenshots"
    const val BUGS = "/bugs"
    const val FIRST_SEEN = "/first_seen"
}
