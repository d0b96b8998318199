/*
 * Foreground and background events, each carrying the time it happened in milliseconds.
 */
package com.instabug.library.core.eventbus

sealed class AppStateEvent {
    abstract val timeStampMillis: Long

    data class ForegroundAppStateEvent(override val timeStampMillis: Long) : AppStateEvent()

    data class BackgroundAppStateEvent(override val timeStampMillis: Long) : AppStateEvent()
}
