/*
 * Holds a read-only set of colors, typefaces and text styles for theming, built through the nested
 * fluent Builder. Each Builder setter stores one value and returns the same builder, so calls can
 * be chained. build() hands the builder to the private constructor, which copies every property
 * into a val once. Reassigning builder properties afterwards leaves themes that were already built
 * unchanged.
 */
package com.instabug.library.model

import android.graphics.Typeface
import androidx.annotation.ColorInt
import androidx.annotation.IntDef

/**
 * The constructor is private, so instances come only from Builder.build().
 */
class IBGTheme private constructor(builder: Builder) {

    @ColorInt val primaryTextColor: Int = builder.primaryTextColor
    val primaryTextFont: Typeface? = builder.primaryTextFont
    @ColorInt val secondaryTextColor: Int = builder.secondaryTextColor
    val secondaryTextFont: Typeface? = builder.secondaryTextFont
    @ColorInt val primaryColor: Int = builder.primaryColor
    val ctaTextFont: Typeface? = builder.ctaTextFont
    @ColorInt val backgroundColor: Int = builder.backgroundColor

    @TextStyle
    val primaryTextStyle: Int = builder.primaryTextStyle

    @TextStyle
    val ctaTextStyle: Int = builder.ctaTextStyle

    @TextStyle
    val secondaryTextStyle: Int = builder.secondaryTextStyle

    @ColorInt
    val titleTextColor: Int = builder.titleTextColor

    class Builder {
        /**
         * Colors default to 0, which as a ColorInt is fully transparent black, and are copied
         * through as they are.
         */
        var primaryTextColor: Int = 0
        /**
         * A style of 0 equals Typeface.NORMAL, so the three style defaults all mean normal text.
         */
        @TextStyle
        var primaryTextStyle: Int = 0
        /**
         * Fonts stay null unless set. The setters take non-null typefaces only, so clearing one
         * needs a direct property assignment.
         */
        var primaryTextFont: Typeface? = null
        var secondaryTextColor: Int = 0
        @TextStyle
        var secondaryTextStyle = 0
        var secondaryTextFont: Typeface? = null
        var primaryColor: Int = 0
        var backgroundColor: Int = 0
        @TextStyle
        var ctaTextStyle: Int = Typeface.NORMAL
        var ctaTextFont: Typeface? = null

        @ColorInt
        var titleTextColor: Int = 0

        /**
         * Returning this lets one expression chain calls, for example
         * Builder().setPrimaryColor(c).setBackgroundColor(b).build().
         */
        fun setPrimaryTextColor(primaryTextColor: Int): Builder {
            this.primaryTextColor = primaryTextColor
            return this
        }

        fun setPrimaryTextStyle(@TextStyle primaryTextStyle: Int): Builder {
            this.primaryTextStyle = primaryTextStyle
            return this
        }

        fun setPrimaryTextFont(typeface: Typeface): Builder {
            this.primaryTextFont = typeface
            return this
        }

        fun setSecondaryTextColor(secondaryTextColor: Int): Builder {
            this.secondaryTextColor = secondaryTextColor
            return this
        }

        fun setSecondaryTextStyle(@TextStyle secondaryTextStyle: Int): Builder {
            this.secondaryTextStyle = secondaryTextStyle
            return this
        }

        fun setSecondaryTextFont(typeface: Typeface): Builder {
            this.secondaryTextFont = typeface
            return this
        }

        fun setTitleTextColor(@ColorInt titleTextColor: Int): Builder {
            this.titleTextColor = titleTextColor
            return this
        }

        fun setPrimaryColor(primaryColor: Int): Builder {
            this.primaryColor = primaryColor
            return this
        }

        fun setBackgroundColor(backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        fun setCtaTextStyle(@TextStyle ctaTextStyle: Int): Builder {
            this.ctaTextStyle = ctaTextStyle
            return this
        }

        fun setCtaTextFont(typeface: Typeface): Builder {
            this.ctaTextFont = typeface
            return this
        }

        /**
         * Each call creates a new theme from the current values, so one builder can produce
         * several themes.
         */
        fun build(): IBGTheme {
            return IBGTheme(this)
        }
    }

    @IntDef(
        Typeface.NORMAL,
        Typeface.BOLD,
        Typeface.ITALIC,
        Typeface.BOLD_ITALIC
    )
    annotation class TextStyle
}
