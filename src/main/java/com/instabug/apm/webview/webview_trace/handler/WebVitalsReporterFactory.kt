/*
 * Builds one WebVitalsReporter per session id, and each reporter shares the repository and
 * executor given to the factory.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

internal class WebVitalsReporterFactory(
    private val repository: WebViewTraceRepository,
    private val executor: Executor
) : ParameterizedFactory<WebVitalsReporter, Long> {
    override fun create(param: Long): WebVitalsReporter {
        return WebVitalsReporter(param, repository, executor)
    }
}
