package com.instabug.library.visualusersteps

import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import java.util.concurrent.CopyOnWriteArrayList

/** Holds the user's visual steps as the screens they were taken on; the current parent is the screen shown now. */
internal class ScreenStepsCaptor : VisualUserStepsCaptor {
    /**
     * Steps can be read while new ones are added.
     */
    val steps: MutableList<String> = CopyOnWriteArrayList()

    override fun duplicateCurrentParent() {
        // Nothing is added while no activity is resumed. The step is the activity's class name.
        InstabugInternalTrackingDelegate.getInstance().currentActivity?.let { steps.add(it.javaClass.name) }
    }
}
