package com.instabug.bug.preferences

/** Keys and defaults of the bug-reporting preferences; the gaps are in seconds. */
internal object BugPreferenceKeys {
    val proactiveReportingBEAvailability = "proactive_reporting_be_availability" to false
    val shouldDropLogs = "proactive_reporting_should_drop_logs" to false
    /**
     * 86,400 seconds is one day between modals. Detections are 5 seconds apart.
     */
    val modalsGapBEValue = "proactive_reporting_modals_gap" to 86_400L
    val detectionGapBEValue = "proactive_reporting_detection_gap" to 5L
    val lastModalTime = "proactive_reporting_last_modal_time" to 0L
}
