/*
 * Events published to analytics subscribers: a reset, screenshot lifecycle events grouped under
 * ScreenshotEvent, and a capture error carrying a code and optional cause.
 */
package com.instabug.library.screenshot.analytics

sealed class AnalyticsEvent {
    object ResetEvent : AnalyticsEvent()
    sealed class ScreenshotEvent : AnalyticsEvent() {
        object ScreenshotCapturedEvent : ScreenshotEvent()
        object ScreenshotDroppedEvent : ScreenshotEvent()
        object OnConfigurationChanged : ScreenshotEvent()
    }

    class ScreenshotCaptureError(val errorCode: String, val throwable: Throwable?) : AnalyticsEvent()
}
