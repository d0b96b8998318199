package com.instabug.library.internal.filestore

/**
 * Provides a way to create and execute [SpanOperation] instance.
 *
 * @param spanSelector Used to select span directory from parent.
 * @param operation Represent the operation to execute on selected span.
 */
internal class SpanOperationFactory(
    private val spanSelector: SpanSelector,
    private val operation: FileOperation<Directory, Any?>
) {
    /**
     * Creates a new [SpanOperation] with given parameters.
     */
    fun newOperation(): SpanOperation {
        return SpanOperation(spanSelector, operation)
    }

    /**
     * Creates a new [SpanOperation] and execute it on given [spanDirectory].
     */
    fun execute(spanDirectory: SpanDirectory?): Any? {
        // A null span directory skips execution and returns null, the same value a run that
        // selects nothing gives.
        return spanDirectory?.let { newOperation()(it) }
    }
}
