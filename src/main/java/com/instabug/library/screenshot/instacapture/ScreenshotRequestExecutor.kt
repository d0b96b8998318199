/*
 * Runs each request's start on the ordered IO task queue keyed "screenshot" instead of on the
 * caller's thread.
 */
package com.instabug.library.screenshot.instacapture

import com.instabug.library.util.threading.PoolProvider

internal object ScreenshotRequestExecutor : RequestExecutor<ScreenshotRequest> {

    override fun execute(request: ScreenshotRequest) {
        PoolProvider.postOrderedIOTask("screenshot") {
            request.start()
        }
    }

}
