/*
 * Reacts to frustrating-experience events by scheduling a proactive bug-report dialog and by
 * attaching backend external ids to bug reports. onEvent moves every event onto an IO task, where
 * it is routed by type. An external id that arrives before its bug report is stored waits in
 * pendingExternalIds until the matching BugReportSaved event writes it to the store. Either path
 * then restarts bug syncing.
 */
package com.instabug.bug.proactivereporting

import com.instabug.bug.BugReporting
import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.network.BugSyncService
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigs
import com.instabug.bug.proactivereporting.ui.ProactiveReportingDialogActivity
import com.instabug.library.PresentationManager
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent.BugReportSaved
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent.Detected
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent.Synced
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.TimeUnit

internal class ProactiveReportingManager(private val configsProvider: ProactiveReportingConfigs) :
    FrustratingExperienceHandler {
    /**
     * Maps an internal bug id to an external id whose Synced event arrived before the report was
     * stored.
     */
    private val pendingExternalIds: MutableMap<Long, String> = mutableMapOf()

    override fun onEvent(event: FrustratingExperienceEvent) {
        PoolProvider.postIOTask { dispatchEvent(event) }
    }

    private fun dispatchEvent(event: FrustratingExperienceEvent) {
        // Event types other than these three are ignored.
        when (event) {
            is Detected -> handleDetected(event)
            is Synced -> handleSynced(event)
            is BugReportSaved -> handleBugReportSaved(event)
            else -> {}
        }
    }

    private fun handleDetected(event: Detected) {
        if (canShowProactiveDialog()) {
            // The delay is detectionGap seconds in milliseconds, so 5 becomes 5000. The show
            // conditions are checked now, not when the dialog appears.
            PoolProvider.postDelayedTask(
                { showDialog(event) },
                TimeUnit.SECONDS.toMillis(configsProvider.detectionGap)
            )
        }
    }


    private fun handleSynced(event: Synced) {
        if (event.externalId != null) {
            // The bug is still being reported, so the external id is attached to it directly
            if (BugReporting.getInstance().currentBug?.id == (event.internalId)) {
                BugReporting.getInstance().currentBug?.externalId = event.externalId
                return
            }

            val isUpdated: Boolean =
                BugServiceLocator.getBugStore().updateExternalId(event.internalId, event.externalId)

            // When the store reports no update, the id is kept so that handleBugReportSaved can
            // apply it later.
            if (isUpdated) {
                BugSyncService.instance.start()
            } else {
                pendingExternalIds[event.internalId] = event.externalId
            }
        }
    }

    private fun handleBugReportSaved(event: BugReportSaved) {
        if (pendingExternalIds.containsKey(event.internalId)) {
            pendingExternalIds[event.internalId]?.let {
                BugServiceLocator.getBugStore().updateExternalId(event.internalId, it)
                pendingExternalIds.remove(event.internalId)
                BugSyncService.instance.start()
            }
        }
    }

    /**
     * Requires the feature to be enabled and requires modalsGap, converted from seconds to
     * milliseconds, to have elapsed since lastModalTime.
     */
    private fun canShowProactiveDialog(): Boolean =
        configsProvider.isEnabled && TimeUtils.hasXHoursPassed(
            configsProvider.lastModalTime,
            TimeUnit.SECONDS.toMillis(configsProvider.modalsGap)
        )

    private fun showDialog(event: Detected) {
        PresentationManager.getInstance().show { startDialogActivity(event) }
    }

    private fun startDialogActivity(event: Detected) {
        // Without a current activity, no dialog is started.
        InstabugInternalTrackingDelegate.getInstance().currentActivity?.let {
            val intent = ProactiveReportingDialogActivity.newIntent(it, event.type, event.internalId)
            it.startActivity(intent)
        }

    }
}
