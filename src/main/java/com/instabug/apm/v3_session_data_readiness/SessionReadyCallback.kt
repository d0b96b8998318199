/*
 * A no-argument callback, invoked with call syntax through its invoke operator.
 */
package com.instabug.apm.v3_session_data_readiness

fun interface SessionReadyCallback {
    operator fun invoke()
}
