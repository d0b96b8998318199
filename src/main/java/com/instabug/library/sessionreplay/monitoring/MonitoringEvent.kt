package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.sessionreplay.configurations.FeatureConfigurations

/**
 * Sealed, so the when in handleEvent covers every case without an else.
 */
sealed interface MonitoringEvent

class MonitoringErrorEvent(val throwable: Throwable) : MonitoringEvent

/**
 * The switches that are off when the event is made, plus a change mark when the feature's enabled
 * state differs from [wasEnabled], its state when the session started.
 */
class MonitoringStateEvent(configurations: FeatureConfigurations, wasEnabled: Boolean) : MonitoringEvent {
    /**
     * A pair is kept only when its flag is true. For example, with only network logs unavailable,
     * keys is [network_logs_disabled_be].
     */
    val keys: Collection<String> = with(configurations) {
        listOf(
            "sr_disabled_be" to !srAvailable,
            "sr_disabled_sdk" to !isSrEnabled(),
            "network_logs_disabled_be" to !networkLogsAvailable,
            "ibg_logs_disabled" to !isLogsEnabled(),
            "user_steps_disabled" to !isUserStepsActive(),
            "screenshots_disabled" to !isReproScreenshotsEnabled(),
            "sr_enabled_changed" to (isEnabled() != wasEnabled),
        ).filter { it.second }.map { it.first }
    }
}
