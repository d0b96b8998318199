/*
 * Subscribes to analytics events and counts them in one ScreenshotAnalytics: capture errors by
 * code, successful captures and dropped screenshots. A ResetEvent replaces the instance with a
 * fresh one, setting every count back to zero. Any other event, such as OnConfigurationChanged, is
 * only logged.
 */
package com.instabug.library.screenshot.analytics

import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import com.instabug.library.util.InstabugSDKLogger

class CommonAnalyticsCollector : ScreenshotsAnalyticsHolder, Subscriber<AnalyticsEvent> {

    private var screenshotAnalytics = ScreenshotAnalytics()

    override fun onNewEvent(event: AnalyticsEvent) {
        when (event) {
            is AnalyticsEvent.ScreenshotCaptureError -> screenshotAnalytics.onScreenshotCaptureError(event)
            is AnalyticsEvent.ScreenshotEvent.ScreenshotCapturedEvent -> screenshotAnalytics.onScreenShotSuccessfullyCaptured()
            is AnalyticsEvent.ScreenshotEvent.ScreenshotDroppedEvent -> screenshotAnalytics.onScreenShotDropped()
            is AnalyticsEvent.ResetEvent -> screenshotAnalytics = ScreenshotAnalytics()
            else -> {
                InstabugSDKLogger.v("IBG-Core", "CommonAnalyticsCollector tracks all relevant events")
            }
        }
    }

    override fun getAnalytics(): ScreenshotAnalytics {
        // Returns a copy, so callers such as ProductAnalyticsCollector can merge codes into it
        // without changing the live counters.
        return screenshotAnalytics.copy()
    }

}
