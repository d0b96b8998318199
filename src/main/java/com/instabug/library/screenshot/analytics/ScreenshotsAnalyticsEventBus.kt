package com.instabug.library.screenshot.analytics

import com.instabug.library.core.eventbus.eventpublisher.IBGEventBus

/** The screenshot captures, drops, errors and configuration changes, for the analytics collectors. */
object ScreenshotsAnalyticsEventBus : IBGEventBus<AnalyticsEvent>()
