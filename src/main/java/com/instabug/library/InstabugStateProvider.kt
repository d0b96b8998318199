package com.instabug.library

/** Holds the SDK's state; the start moves it from NOT_BUILT through BUILDING to ENABLED. */
class InstabugStateProvider private constructor() {

    /**
     * Volatile so a state written during start is seen on other threads without locking.
     */
    @Volatile
    var state: InstabugState = InstabugState.NOT_BUILT

    companion object {
        private val instance = InstabugStateProvider()

        @JvmStatic
        fun getInstance(): InstabugStateProvider = instance
    }
}
