package com.instabug.library.internal.filestore

/**
 * It launches 2 file operations sequentially and returns the result of the second one.
 *
 * @param firstOperation First [FileOperation] to be executed.
 * @param secondOperation Second [FileOperation] to be executed.
 */
internal class SequentialFileOperation(
    private val firstOperation: FileOperation<Directory, Any?>,
    private val secondOperation: FileOperation<Directory, Any?>,
) : FileOperation<Directory, Any?> {
    override fun invoke(input: Directory): Any? {
        // The first result is discarded; an exception from it stops the second from running.
        firstOperation(input)
        return secondOperation(input)
    }
}
