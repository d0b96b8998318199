package com.instabug.library.internal.filestore

/**
 * Provides a way to create and execute [MultiSpansOperation] instance.
 *
 * @param spansSelector Used to select span directories from parent.
 * @param operation Represent the operation to execute on selected span.
 */
internal class MultiSpansOperationFactory(
    private val spansSelector: SpansSelector,
    private val operation: FileOperation<Directory, Any?>
) {
    /**
     * Creates a new [MultiSpansOperation] with given parameters.
     */
    fun newOperation(): MultiSpansOperation {
        // A new operation is built per call, but it shares the selector and operation held by this
        // factory.
        return MultiSpansOperation(spansSelector, operation)
    }

    /**
     * Creates a new [MultiSpansOperation] and execute it on given [spanDirectory].
     */
    fun execute(spanDirectory: SpanDirectory?): List<Any?>? {
        // A null span directory returns null without running anything, which differs from the
        // empty list a run with no spans gives.
        return spanDirectory?.let { newOperation()(it) }
    }
}
