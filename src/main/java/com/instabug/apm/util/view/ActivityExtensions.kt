package com.instabug.apm.util.view

import android.app.Activity

/** The library's own screens are not traced. */
internal fun Activity.isHidden(): Boolean = javaClass.name.startsWith("com.instabug.")
