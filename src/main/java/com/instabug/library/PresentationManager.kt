package com.instabug.library

import android.os.Handler
import android.os.Looper

/**
 * Presents the SDK's screens one after another: each presentation runs on the main thread, in the
 * order it was asked for.
 */
internal class PresentationManager private constructor() {
    /**
     * Bound to the main looper: posts from any thread run on the main thread, first in, first out.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun show(presentation: Runnable) {
        mainHandler.post(presentation)
    }

    companion object {
        /**
         * Created on the first getInstance call.
         */
        private val sharedInstance by lazy { PresentationManager() }

        @JvmStatic
        fun getInstance(): PresentationManager = sharedInstance
    }
}
