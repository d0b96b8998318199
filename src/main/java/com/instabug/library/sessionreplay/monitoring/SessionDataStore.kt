/*
 * Saves a session's counters; SessionDataFileStore writes them per session.
 */
package com.instabug.library.sessionreplay.monitoring

fun interface SessionDataStore {
    fun save(analytics: MonitoringAnalytics)
}
