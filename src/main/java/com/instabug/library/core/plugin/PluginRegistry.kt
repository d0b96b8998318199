/*
 * Collects the session data controllers that features register and returns them as a list.
 */
package com.instabug.library.core.plugin

import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import java.util.concurrent.CopyOnWriteArrayList

/** The features that registered themselves with the core. */
object PluginRegistry {

    private val sessionDataControllers = CopyOnWriteArrayList<FeatureSessionDataController>()

    @JvmStatic
    fun registerFeatureSessionDataController(controller: FeatureSessionDataController) {
        // A controller registered twice is kept once, as equals decides.
        sessionDataControllers.addIfAbsent(controller)
    }

    /**
     * The copy doesn't change with later registrations.
     */
    @JvmStatic
    fun getFeaturesSessionDataControllers(): List<FeatureSessionDataController> = sessionDataControllers.toList()
}
