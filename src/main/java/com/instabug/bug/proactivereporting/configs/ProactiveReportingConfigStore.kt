/*
 * Holds proactive reporting settings. Backend values and the last modal time persist through
 * bug-reporting preferences, while overrides live only in memory and return to their initial
 * values each time the process starts.
 */
package com.instabug.bug.proactivereporting.configs

import com.instabug.bug.preferences.BugPreferenceKeys
import com.instabug.bug.preferences.createProperty

internal object ProactiveReportingConfigStore : ProactiveReportingConfigs {
    private val proactiveReportingAvailabilityPref =
        createProperty(BugPreferenceKeys.proactiveReportingBEAvailability)
    private val shouldDropLogsPref = createProperty(BugPreferenceKeys.shouldDropLogs)
    private val modalsGapBEPref = createProperty(BugPreferenceKeys.modalsGapBEValue)
    private val detectionGapBEPref =
        createProperty(BugPreferenceKeys.detectionGapBEValue)
    private val lastModalTimePref = createProperty(BugPreferenceKeys.lastModalTime)


    override var proactiveReportingBEAvailability by proactiveReportingAvailabilityPref
    override var availabilityOverride: Boolean = false
    override var shouldDropLogs by shouldDropLogsPref
    override var modalsGapBEValue by modalsGapBEPref
    override var detectionGapBEValue by detectionGapBEPref

    override var lastModalTime by lastModalTimePref

    override var modalsGapOverride: Long = 0L
    override var detectionGapOverride: Long = 0L

    /**
     * A zero override falls back to the backend value. For example, with a backend value of 30, an
     * override of 0 gives 30 and an override of 10 gives 10.
     */
    override val detectionGap: Long
        get() =
            if (detectionGapOverride != 0L) detectionGapOverride else detectionGapBEValue

    override val modalsGap: Long
        get() =
            if (modalsGapOverride != 0L) modalsGapOverride else modalsGapBEValue

    /**
     * Both the backend flag and the in-memory override must be true, so the feature stays off
     * until availabilityOverride is set.
     */
    override val isEnabled: Boolean
        get() = proactiveReportingBEAvailability && availabilityOverride


    // Backend gap values as stored when this object is initialized
    private var cachedDetectionGap: Long = detectionGapBEValue
    private var cachedModalsGap: Long = modalsGapBEValue
}
