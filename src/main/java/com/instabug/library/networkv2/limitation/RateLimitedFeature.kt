package com.instabug.library.networkv2.limitation

/** A feature whose requests the backend may limit; [key] names its stored limit. */
enum class RateLimitedFeature(val key: String) {
    /**
     * Its limit is stored under "rate_limited_until_session_replay".
     */
    SESSION_REPLAY("session_replay")
}
