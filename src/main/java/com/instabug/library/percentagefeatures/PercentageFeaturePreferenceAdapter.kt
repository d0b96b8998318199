/*
 * Stores a PercentageFeature in SharedPreferences as its serialized string. Reading builds a new
 * instance and deserializes the stored string into it. When no string is stored under the key, the
 * supplied value is returned as the fallback.
 */
package com.instabug.library.percentagefeatures

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.SharedPreferencesConverters

class PercentageFeaturePreferenceAdapter : SharedPreferencesConverters.Converter<PercentageFeature?> {
    override fun SharedPreferences.Editor.putPercentage(
        key: String,
        value: PercentageFeature?
    ): SharedPreferences.Editor {
        putString(key, value?.serialize())
        return this
    }

    override fun SharedPreferences.getPercentage(
        key: String,
        value: PercentageFeature?
    ) = getString(key, null)?.run {
        PercentageFeature().also { it.deserialize(this) }
    } ?: value
}
