package com.instabug.library.screenshot.instacapture

import com.instabug.library.instacapture.ActivityHolder
import com.instabug.library.screenshot.ScreenshotCaptor

/**
 * Defines screenshot request contract
 */
internal interface ScreenshotRequest {

    /**
     * Starts capturing the screen screenshot
     */
    fun start()

    /**
     * Returns this request's [ActivityHolder]
     * @return [ActivityHolder]
     */
    fun getActivityHolder(): ActivityHolder

    /**
     * Returns this requests's listener
     * @return [ScreenshotCaptor.CapturingCallback]
     */
    fun getCallback(): ScreenshotCaptor.CapturingCallback

    companion object FACTORY {

        @JvmStatic
        fun create(args: CaptureArgs): ScreenshotRequest {
            // Each request gets its own extractor built with the default filter and node
            // transformer.
            val viewsExtractor = ViewHierarchyExtractor.FACTORY.create()

            return ScreenshotRequestImpl(
                    listener = args.listener,
                    activityHolder = ActivityHolder(args.activity),
                    capturingStrategy = CaptureStrategy.create(args.mode),
                    hierarchyExtractor = viewsExtractor
            )
        }
    }
}
