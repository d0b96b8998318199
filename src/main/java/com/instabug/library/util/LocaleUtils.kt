package com.instabug.library.util

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import java.util.Locale

object LocaleUtils {

    /**
     * The string resource as written for [locale]; the context's own language when it is null.
     */
    @JvmStatic
    fun getLocaleStringResource(locale: Locale?, @StringRes resId: Int, context: Context): String {
        if (locale == null) return context.getString(resId)
        // Works on a copy, so setting the locale leaves the context's own configuration as it was.
        val configuration = Configuration(context.resources.configuration).apply { setLocale(locale) }
        // A separate context built from that configuration resolves the string in the given
        // locale.
        return context.createConfigurationContext(configuration).getString(resId)
    }
}
