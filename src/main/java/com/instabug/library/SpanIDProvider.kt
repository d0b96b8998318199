package com.instabug.library

import java.util.UUID

/** One id for this launch of the app (this process), made on first use. */
object SpanIDProvider {
    /**
     * lazy is synchronized by default, so concurrent first calls still share one id.
     */
    val spanId: String by lazy { UUID.randomUUID().toString() }
}
