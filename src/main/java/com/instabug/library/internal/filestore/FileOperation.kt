package com.instabug.library.internal.filestore

/** An operation run on a file or directory, giving a result. */
fun interface FileOperation<in I, out O> {
    /**
     * Declared as an operator, so an operation can be called like a function: op(input).
     */
    operator fun invoke(input: I): O
}
