package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.logWithMessage
import com.instabug.library.util.extenstions.reportFailure

/**
 * Runs the [operation] on span directory selected from parent directory by given [spanSelector]
 *
 * @param spanSelector Used to select span directory from parent.
 * @param operation Represent the operation to be executed.
 */
internal class SpanOperation(
    private val spanSelector: SpanSelector,
    private val operation: FileOperation<Directory, Any?>
) : FileOperation<SpanDirectory, Any?> {

    override fun invoke(input: SpanDirectory): Any? {
        return kotlin.runCatching {
            "[File Op] Operating on a span from parent $input".logDebug()

            // A null result covers three cases: nothing selected, the operation returned null, or
            // a failure that was reported. The null-branch log message reflects that ambiguity.
            spanSelector(input)
                ?.let { span ->
                    "[File Op] Selected span directory $span for operations".logVerbose()
                    operation(span)
                }
                ?: run {
                    "[File Op] Span selector produced null or operation result is null".logDebug()
                    null
                }

        }.reportFailure(default = null, message = logWithMessage("[File Op] Error while operating on span"))
    }
}
