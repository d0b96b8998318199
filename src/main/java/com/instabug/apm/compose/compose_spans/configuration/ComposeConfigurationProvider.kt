package com.instabug.apm.compose.compose_spans.configuration

/** The settings of Compose spans. */
internal interface ComposeConfigurationProvider {
    /** Spans are recorded only while this is true. */
    val enabled: Boolean
    var requestLimit: Int
    var storeLimit: Int
    var featureEnabled: Boolean
    var isEnabledOverride: Boolean
    var composeCustomLayoutBEEnabled: Boolean
    fun reset()
}
