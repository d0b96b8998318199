/*
 * Styles a chat notification view by finding its reply and dismiss buttons, sender name and
 * message text views and root layout by id, and skipping any that are absent. Fonts come from the
 * stored IBGTheme when one exists. Otherwise they come from a custom font resource, which is
 * loaded only when the CUSTOM_FONT feature is enabled. Colors come from the theme when set to a
 * nonzero value, or else from a light or dark fallback chosen by the SDK color theme. Each helper
 * reads the theme from SettingsManager on its own instead of sharing it.
 */
package com.instabug.chat.notification;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.res.ResourcesCompat;

import com.instabug.bug.R;
import com.instabug.library.BuildFieldsProvider;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.model.IBGTheme;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.InstabugSDKLogger;

/**
 * A null view does nothing; the custom font is loaded once here and handed to every font helper as
 * the fallback.
 */
fun styleNotificationView(notificationView: View?) {
    notificationView?.let { notification ->
        val font = notification.context.getCustomFont()

        notification.styleReplyButton(font)
        notification.styleDismissButton(font)
        notification.styleSenderName(font)
        notification.styleSenderMessage(font)
        notification.styleNotificationLayout()
    }
}

/**
 * Yields null when the feature is off, the receiver Context is null or loading throws; runCatching
 * turns the exception into a logged warning instead of letting it propagate.
 */
fun Context?.getCustomFont(): Typeface? {
    return if (InstabugCore.isFeatureEnabled("CUSTOM_FONT")) {
        runCatching {
            if (this != null) {
                ResourcesCompat.getFont(this, R.font.instabug_custom_font)
            } else {
                null
            }
        }.onFailure {
            InstabugSDKLogger.w(TAG, "Chats notification view: custom font not overridden")
        }.getOrNull()
    } else {
        null
    }
}

private fun View.styleSenderName(customFont: Typeface?) {
    findViewById<TextView>(R.id.senderNameTextView)?.apply {
        applyPrimaryFont(customFont)
        stylePrimaryText()
    }
}

private fun View.styleSenderMessage(customFont: Typeface?) {
    findViewById<TextView>(R.id.senderMessageTextView)?.apply {
        applySecondaryFont(customFont)
        styleSecondaryText()
    }
}

private fun View.styleReplyButton(customFont: Typeface?) {
    findViewById<Button>(R.id.replyButton)?.apply {
        applyCtaFont(customFont)
        styleCtaButton()
    }
}

private fun View.styleDismissButton(customFont: Typeface?) {
    findViewById<Button>(R.id.dismissButton)?.apply {
        applyCtaFont(customFont)
        applyDismissColors()
    }
}

private fun View.styleNotificationLayout() {
    val theme = loadTheme()

    findViewById<RelativeLayout>(R.id.instabug_notification_layout)?.apply {
        setBackgroundColor(
            if (theme?.backgroundColor != null && theme.backgroundColor != 0) {
                theme.backgroundColor
            } else {
                pickThemeColor(colorLight = Color.WHITE, colorDark = -0xbdbdbe)
            }
        )
    }
}

private fun loadTheme(): IBGTheme? = SettingsManager.getInstance().ibgTheme

/**
 * With a theme, its font takes precedence over the fallback; without one, the typeface is replaced
 * only when the fallback is non-null, and the style is left untouched.
 */
private fun TextView.applySecondaryFont(fallback: Typeface?) {
    val theme = loadTheme()
    if (theme != null) {
        applyFontStyle(
            theme.secondaryTextFont,
            theme.secondaryTextStyle,
            fallbackFont = fallback
        )
    } else {
        fallback?.let { font ->
            typeface = font
        }
    }
}

private fun TextView.applyPrimaryFont(fallback: Typeface?) {
    val theme = loadTheme()
    if (theme != null) {
        applyFontStyle(
            theme.primaryTextFont,
            theme.primaryTextStyle,
            fallbackFont = fallback
        )
    } else {
        fallback?.let { font ->
            typeface = font
        }
    }
}

private fun Button.applyCtaFont(fallback: Typeface?) {
    val theme = loadTheme()
    if (theme != null) {
        applyFontStyle(
            theme.ctaTextFont,
            theme.ctaTextStyle,
            fallbackFont = fallback
        )
    } else {
        fallback?.let { font ->
            typeface = font
        }
    }
}


/**
 * Picks the font in the order theme font, fallback, current typeface, and always applies the given
 * style; with both fonts null the current typeface is kept but restyled.
 */
private fun TextView.applyFontStyle(
    font: Typeface?,
    style: Int,
    fallbackFont: Typeface?
) {
    val chosenFont = font ?: fallbackFont
    setTypeface(chosenFont ?: this.typeface, style)
}

private fun TextView.stylePrimaryText() {
    val theme = loadTheme()

    setTextColor(
        if (theme?.primaryTextColor != null && theme.primaryTextColor != 0) {
            theme.primaryTextColor
        } else {
            pickThemeColor(colorLight = -0xb5b5b6, colorDark = Color.WHITE)
        }
    )
}

private fun TextView.styleSecondaryText() {
    val theme = loadTheme()

    setTextColor(
        if (theme?.secondaryTextColor != null && theme.secondaryTextColor != 0) {
            theme.secondaryTextColor
        } else {
            pickThemeColor(colorLight = -0x757571, colorDark = -0x282829)
        }
    )
}

/**
 * The reply button takes the SDK primary color as background tint and always gets white text,
 * whatever the theme says.
 */
private fun Button.styleCtaButton() {
    tintButton(SettingsManager.getInstance().primaryColor)
    setTextColor(Color.WHITE)
}

private fun Button.applyDismissColors() {
    tintButton(Color.WHITE)
    setTextColor(-0x646465)
}

@Suppress("DEPRECATION")
private fun Button.tintButton(backgroundColor: Int) {
    // From Lollipop the tint list replaces the background tint; older versions instead multiply a
    // color filter onto the existing background drawable.
    if (BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.LOLLIPOP) {
        backgroundTintList = ColorStateList.valueOf(backgroundColor)
    } else {
        this.background.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
    }
}

// Picks the light or dark variant according to the SDK color theme.
private fun pickThemeColor(@ColorInt colorLight: Int, @ColorInt colorDark: Int): Int {
    // Any SDK theme other than the light one yields colorDark, so only the light theme selects
    // colorLight.
    return if (Instabug.getTheme() != InstabugColorTheme.InstabugColorThemeLight)
        colorDark
    else
        colorLight
}

/**
 * Tag used for the warning logged when the custom font cannot be loaded.
 */
private const val TAG = "IBG-BR"
