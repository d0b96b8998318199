package com.instabug.bug

import com.instabug.bug.model.Bug

/** Holds the bug being reported, if any. */
internal class BugReporting private constructor() {
    /**
     * Volatile, so a bug set from the dialog's click is seen by threads that read it later.
     */
    @Volatile
    var currentBug: Bug? = null

    companion object {
        private val sharedInstance by lazy { BugReporting() }

        @JvmStatic
        fun getInstance(): BugReporting = sharedInstance
    }
}
