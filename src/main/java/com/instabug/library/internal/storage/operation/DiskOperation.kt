package com.instabug.library.internal.storage.operation

/** A disk operation on input [K] giving [T], run now or on a worker thread. */
interface DiskOperation<T, K> {
    fun execute(input: K): T
    /**
     * The callback may be null when the caller doesn't need the result.
     */
    fun executeAsync(input: K, callback: DiskOperationCallback<T>?)
}

interface DiskOperationCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(throwable: Throwable)
}
