package com.instabug.apm.uitrace.handler

import com.instabug.apm.cache.model.UiTraceCacheModel

/** Keeps the stored UI traces and their session's counts in step with the traces. */
internal interface UiTraceSyncer {
    fun refreshSessionState(uiTraceCacheModel: UiTraceCacheModel)
    /**
     * Called when a trace ends or is moved to another session.
     */
    fun syncUiTrace(cacheModel: UiTraceCacheModel)
    fun flush()
    fun clear()
}
