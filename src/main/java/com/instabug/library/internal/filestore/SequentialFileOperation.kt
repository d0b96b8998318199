package com.instabug.library.internal.filestore

/**
 * It launches 2 file operations sequentially and returns the result of the second one.
 *
 * @param oldOperation First [FileOperation] to be executed.
 * @param newOperation Second [FileOperation] to be executed.
 */
internal class SequentialFileOperation(
    private val oldOperation: FileOperation<Directory, Any?>,
    private val newOperation: FileOperation<Directory, Any?>,
) : FileOperation<Directory, Any?> {
    override fun invoke(input: Directory): Any? {
        // The first result is discarded; an exception from it stops the second from running.
        oldOperation(input)
        return newOperation(input)
    }
}
