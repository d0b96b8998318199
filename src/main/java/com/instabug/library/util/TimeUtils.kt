package com.instabug.library.util

object TimeUtils {
    /**
     * hasXHoursPassed takes milliseconds: with start 1000 and duration 500, it becomes true at
     * 1500.
     */
    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /** Whether at least [durationMillis] have passed since [startTimeMillis]. */
    @JvmStatic
    fun hasXHoursPassed(startTimeMillis: Long, durationMillis: Long): Boolean =
        currentTimeMillis() - startTimeMillis >= durationMillis
}
