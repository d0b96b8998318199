/*
 * Maps a value's class to the converter that writes and reads that value through
 * SharedPreferences, and hands it to PreferencesProperty wrapped in a ConverterHandle.
 */
package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import com.instabug.library.percentagefeatures.PercentageFeature
import com.instabug.library.percentagefeatures.PercentageFeaturePreferenceAdapter

/**
 * Stores values SharedPreferences can't hold itself, each type through its converter.
 */
object SharedPreferencesConverters {

    interface Converter<T> {
        fun SharedPreferences.Editor.putPercentage(key: String, value: T): SharedPreferences.Editor

        fun SharedPreferences.getPercentage(key: String, value: T): T
    }

    private val converters: Map<Class<*>, Converter<*>> =
        mapOf(PercentageFeature::class.java to PercentageFeaturePreferenceAdapter())

    /**
     * The lookup is by exact runtime class, so a subclass of a registered type finds no converter;
     * a null value gives null.
     */
    internal fun converterFor(value: Any?): ConverterHandle? =
        value?.let { converters[it.javaClass] }?.let { ConverterHandle(it) }

    /**
     * Hides the converter's type parameter; put and get cast it to the caller's T.
     */
    @Suppress("UNCHECKED_CAST")
    internal class ConverterHandle(private val converter: Converter<*>) {
        fun <T> put(editor: SharedPreferences.Editor, key: String, value: T) {
            with(converter as Converter<T>) { editor.putPercentage(key, value) }
        }

        fun <T> get(pref: SharedPreferences, key: String, default: T): T =
            with(converter as Converter<T>) { pref.getPercentage(key, default) }
    }
}
