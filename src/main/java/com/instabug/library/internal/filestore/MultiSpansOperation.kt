package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.logWithMessage
import com.instabug.library.util.extenstions.reportFailure

/**
 * Runs the [operation] on sequence of spans selected from parent directory by given [spansSelector].
 *
 * @param spansSelector Used to select spans directories from parent.
 * @param operation Represent the operation to be executed.
 */
internal class MultiSpansOperation(
    private val spansSelector: SpansSelector,
    private val operation: FileOperation<Directory, Any?>
) : FileOperation<SpanDirectory, List<Any?>> {

    override fun invoke(input: SpanDirectory): List<Any?> {
        return kotlin.runCatching {
            "[File Op] Operating on multi spans from parent $input".logDebug()
            val spans = spansSelector(input)
            "[File Op] Selected ${spans.size} spans for operations".logVerbose()
            // One result per selected span, in selector order. A throw from any span aborts the
            // rest and yields an empty list, discarding results already gathered.
            spans.map { operation(it) }
        }.reportFailure(
            default = emptyList(),
            message = logWithMessage("[File Op] Error while operating on multi spans")
        )
    }
}
