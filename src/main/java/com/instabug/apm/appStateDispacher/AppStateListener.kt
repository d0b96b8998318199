/*
 * Callback that receives an app state change holding the new and previous events.
 */
package com.instabug.apm.appStateDispacher

fun interface AppStateListener {
    fun onAppStateChanged(events: AppStateChange)
}
