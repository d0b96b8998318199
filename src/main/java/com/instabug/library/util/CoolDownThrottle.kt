package com.instabug.library.util

/** Lets an action through at most once every [coolDownMillis]. */
class CoolDownThrottle(private val coolDownMillis: Long) {
    private var lastPassTime: Long? = null

    /** True, and the time kept, when no call passed within the cool-down period. */
    @Synchronized
    fun validateCoolDownPeriodHasPassed(): Boolean {
        val now = System.currentTimeMillis()
        // The first call always passes, and a failed call leaves the kept time as it was. With
        // 1000 ms and a pass at 0, a call at 999 fails and a call at 1000 passes.
        if (lastPassTime?.let { now - it < coolDownMillis } == true) return false
        lastPassTime = now
        return true
    }
}
