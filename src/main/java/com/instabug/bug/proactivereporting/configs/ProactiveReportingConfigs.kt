/*
 * This contract covers the stored proactive-reporting settings: the backend's values, their
 * overrides, and the derived gaps and switch. The handler parses the backend's config object. The
 * top-level pairs name that object's keys and reuse the preference defaults, so a missing key
 * falls back to the same value the preferences start with.
 */
package com.instabug.bug.proactivereporting.configs

import com.instabug.bug.preferences.BugPreferenceKeys
import org.json.JSONObject

internal interface ProactiveReportingConfigs {
    var proactiveReportingBEAvailability: Boolean
    var availabilityOverride: Boolean
    var shouldDropLogs: Boolean
    /**
     * Gaps are in seconds; the defaults are 86,400 (one day) between modals and 5 between
     * detections.
     */
    var modalsGapBEValue: Long
    var detectionGapBEValue: Long
    /**
     * This is in milliseconds, because the dialog stores System.currentTimeMillis here, unlike the
     * gaps, which are in seconds.
     */
    var lastModalTime: Long
    var modalsGapOverride: Long
    var detectionGapOverride: Long
    val detectionGap: Long
    val modalsGap: Long
    val isEnabled: Boolean
}

internal interface ProactiveReportingConfigHandler {
    fun handle(json: JSONObject?)
}

/** The features response holds the proactive-reporting configs under this key. */
internal const val PROACTIVE_REPORTING_CONFIG_KEY = "proactive_reporting"

// Keys of the proactive-reporting configs object with their defaults.
internal val proactiveReportingBEAvailability =
    "enabled" to BugPreferenceKeys.proactiveReportingBEAvailability.second
internal val shouldDropLogs = "drop_logs" to BugPreferenceKeys.shouldDropLogs.second
internal val modalsGapBEValue = "modals_gap" to BugPreferenceKeys.modalsGapBEValue.second
internal val detectionGapBEValue = "detection_gap" to BugPreferenceKeys.detectionGapBEValue.second
