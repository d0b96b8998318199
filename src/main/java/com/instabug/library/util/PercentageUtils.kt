package com.instabug.library.util

/**
 * normalize turns 1.5 into 1.0 and -0.2 into 0.0.
 */
object PercentageUtils {
    /** Keeps a percentage fraction within 0 to 1. */
    @JvmStatic
    fun normalize(value: Double): Double = value.coerceIn(0.0, 1.0)
}
