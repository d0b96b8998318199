package com.instabug.library.core.eventbus

import com.instabug.library.core.eventbus.eventpublisher.IBGEventBus

/** The app's foreground and background events, posted by the lifecycle tracking. */
object AppStateEventBus : IBGEventBus<AppStateEvent>()
