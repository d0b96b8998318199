/*
 * Hands out the device's Android API level, callable statically from Java.
 */
package com.instabug.library

import android.os.Build

object BuildFieldsProvider {
    @JvmStatic
    fun provideBuildVersion(): Int = Build.VERSION.SDK_INT
}
