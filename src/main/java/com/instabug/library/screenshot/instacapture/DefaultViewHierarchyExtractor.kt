/*
 * Collects, on an IO pool thread, the screen rectangles of views the filter selects for masking,
 * and returns them as a Future. The decor view is walked first, then the activity's window root
 * views, minus overlay roots when dialog capture is off and minus roots the classifier returns 1
 * for.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import android.graphics.Rect
import com.instabug.library.instacapture.screenshot.FieldHelper
import com.instabug.library.instacapture.screenshot.RootViewClassifier
import com.instabug.library.instacapture.screenshot.RootViewInfo
import com.instabug.library.interactionstracking.IBGUINode
import com.instabug.library.internal.UINodeTransformerProvider
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.Future

/**
 * Implementation of [ViewHierarchyExtractor] that recursively traverses the view hierarchy, and
 * converts each view into a [IBGUINode].
 *
 * Then for each node, if it's views filter matches, its rectangle is added to the result, otherwise
 * we look for matching views in its children.
 *
 */
internal class DefaultViewHierarchyExtractor(

        private val viewsFilter: ViewFilter,

        private val nodeTransformerProvider: UINodeTransformerProvider

) : ViewHierarchyExtractor {

    override fun extract(activity: Activity): Future<List<Rect>> {
        return PoolProvider.submitIOTask {
            val rects = mutableListOf<Rect>()
            // These ids are passed both to the root-view lookup and to every isIBGComponent check
            // during the walk.
            val ignoredIds = CoreServiceLocator.getIgnoredViewsIds()

            // With no window or no decor view yet, this step adds nothing and only the root views
            // are walked.
            activity.window?.peekDecorView()?.let {
                val uiNode = nodeTransformerProvider().transform(it)
                if (uiNode != null) {
                    collectNodeRects(uiNode, rects, ignoredIds)
                }
            }

            val shouldCaptureDialog = SettingsManager.getInstance().shouldCaptureDialog
            val rootViews: List<RootViewInfo> = FieldHelper.getRootViews(activity, ignoredIds)
                    .filter {
                        shouldCaptureDialog || !it.isOverlayViews
                    }
                    .filterNot { RootViewClassifier.classify(it) == 1 }
            val rootViewNodes = rootViews.map {
                nodeTransformerProvider()
                        .transform(it.view)
            }

            for (root in rootViewNodes) {
                collectNodeRects(root, rects, ignoredIds)
            }
            rects
        }
    }

    private fun collectNodeRects(
            node: IBGUINode,
            rects: MutableList<Rect>,
            ignoredIds: IntArray
    ) {
        // Returning here drops the node's entire subtree, not just the node itself.
        if (node.isIBGComponent(ignoredIds)) return
        // A matched node contributes its own rect and its descendants are not visited, so nested
        // matches inside it add no extra rects; a null rect adds nothing at all.
        if (viewsFilter.matches(node)) {
            node.asRect()?.let { rects.add(it) }
            return
        }
        val childrenCount = node.childCount
        for (i in 0 until childrenCount) {
            // A null child is skipped rather than ending the loop.
            val child = node.getChildAt(i) ?: continue
            collectNodeRects(child, rects, ignoredIds)
        }
    }

}
