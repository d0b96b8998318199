/*
 * Closed set of three event kinds, each carrying an internalId; Synced adds a nullable externalId
 * and Detected adds a type string.
 */
package com.instabug.library.frustratingexperience

internal sealed class FrustratingExperienceEvent {

    class Synced(
        val internalId: Long,
        val externalId: String?,
    ) : FrustratingExperienceEvent()

    class Detected(
        val type: String,
        val internalId: Long,
    ) : FrustratingExperienceEvent()

    class BugReportSaved(
        val internalId: Long,
    ) : FrustratingExperienceEvent()
}
