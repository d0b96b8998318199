/*
 * Holds a composable name and its spans serialized as JSON text.
 */
package com.instabug.apm.compose.compose_spans.model

internal data class ComposeSpansCacheModel(
    val name: String?,
    val spansJsonString: String?
)
