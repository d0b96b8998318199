package com.instabug.apm.di

import android.os.Handler
import android.os.Looper

/** A handler on the main thread. */
internal class ApmMainThreadHandlerProvider : DependencyProvider<Handler> {
    /**
     * Gives a new Handler on every call; all of them post to the same main looper.
     */
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
