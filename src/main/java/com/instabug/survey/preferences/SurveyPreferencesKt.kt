package com.instabug.survey.preferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.nullRetryLazy

// Retries creation on later access while the application context is not yet available.
private val sharedPreferencesLazy: Lazy<SharedPreferences?> = nullRetryLazy {
    Instabug.getApplicationContext()?.let {
        CoreServiceLocator.getInstabugSharedPreferences(it, "instabug_survey")
    }
}

/**
 * Null while the application context is unavailable; callers must handle that case.
 */
internal fun getSharedPreferences(): SharedPreferences? = sharedPreferencesLazy.value
