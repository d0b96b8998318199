package com.instabug.library.core.eventbus.coreeventbus

import com.instabug.library.core.eventbus.eventpublisher.IBGEventBus

/** The core's events for the features: v3 session start and finish, features fetched, repro state. */
object SdkCoreEventBus : IBGEventBus<IBGSdkCoreEvent>()
