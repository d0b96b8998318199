package com.instabug.library.screenshot.instacapture

import android.app.Activity
import android.graphics.Rect
import com.instabug.library.internal.UINodeTransformerProvider
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import java.util.concurrent.Future

/**
 * Extracts the app's view hierarchy that should be masked
 */
internal interface ViewHierarchyExtractor {

    /**
     * Asynchronously extracts the bounding boxes of the UI views that should be masked.
     * @return Future holding a list of bounding boxes of the UI views that should be masked.
     */
    fun extract(activity: Activity): Future<List<Rect>>

    /**
     * Defaults resolve the filter and node transformer from CoreServiceLocator, so tests can pass
     * their own.
     */
    companion object FACTORY {

        fun create(
                viewsFilter: ViewFilter = CoreServiceLocator.getComposedViewsFilter(),
                nodeTransformerProvider: UINodeTransformerProvider = UINodeTransformerProvider { CoreServiceLocator.getUiNodesTransformer() }
        ): ViewHierarchyExtractor {
            return DefaultViewHierarchyExtractor(viewsFilter, nodeTransformerProvider)
        }

    }
}
