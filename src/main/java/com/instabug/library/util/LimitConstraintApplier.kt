package com.instabug.library.util

/** Keeps a limit from the backend usable: a negative limit counts as zero. */
class LimitConstraintApplier {
    /**
     * -5 becomes 0, and 0 or any positive limit passes unchanged.
     */
    fun applyConstraints(limit: Int): Int = limit.coerceAtLeast(0)
}
