package com.instabug.library.instacapture.screenshot

import com.instabug.library.interactionstracking.isInstabugView

/**
 * 1: a window of the library's own, 0: any other window.
 */
object RootViewClassifier {

    /**
     * Decided by the root view's own resource id, not its children.
     */
    fun classify(rootViewInfo: RootViewInfo): Int = if (rootViewInfo.view.isInstabugView()) 1 else 0
}
