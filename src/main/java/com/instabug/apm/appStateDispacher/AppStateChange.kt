package com.instabug.apm.appStateDispacher

import com.instabug.library.core.eventbus.AppStateEvent

/**
 * An app state event with the one it follows.
 */
class AppStateChange(val event: AppStateEvent?, val previousEvent: AppStateEvent?)
