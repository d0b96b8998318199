/*
 * Turns ScreenshotAnalytics into JSON: the capture count under "stc", the dropped count under
 * "sdc", and a nested "e" object with one entry per error code holding its count.
 */
package com.instabug.library.screenshot.analytics

import com.instabug.library.map.Mapper
import org.json.JSONObject

/**
 * Maps To {
 *     "stc": 0,
 *     "sdc": 0,
 *     "e": {
 *      "583": 0,
 *      ...
 *      }
 *  }
 */
class ScreenShotAnalyticsMapper : Mapper<ScreenshotAnalytics, JSONObject> {
    companion object {
        const val screenShotCaptureCount = "stc"
        const val screenShotDroppedCount = "sdc"
        const val capturedErrorCodes = "e"
    }

    override fun map(from: ScreenshotAnalytics): JSONObject {
        return JSONObject()
                .put(screenShotCaptureCount, from.screenShotCaptureCount)
                .put(screenShotDroppedCount, from.screenShotDroppedCount)
                .put(capturedErrorCodes, JSONObject().apply {
                    // An empty error map gives an empty "e" object.
                    from.capturedErrorCodes.forEach { (key, value) ->
                        put(key, value)
                    }
                })
    }
}
