/*
 * Gives access to the screenshot analytics held by the implementer.
 */
package com.instabug.library.screenshot.analytics

interface ScreenshotsAnalyticsHolder {

    fun getAnalytics(): ScreenshotAnalytics
}
