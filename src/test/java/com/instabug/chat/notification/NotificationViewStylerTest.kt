/*
 * Checks styleNotificationView on the inflated in-app notification layout. The setup clears any
 * IBGTheme, picks the light colour theme, turns the custom font feature off and inflates a fresh
 * view. With an IBGTheme set, its background, text colours and text style are applied; without
 * one, the colour theme decides and the custom font flag changes the typeface. Button tints come
 * from the primary colour and white in the themed case.
 */
package com.instabug.chat.notification

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.instabug.bug.R
import com.instabug.library.Instabug
import com.instabug.library.InstabugColorTheme
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.IBGTheme
import com.instabug.library.settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationViewStylerTest {

    private val settings = SettingsManager.getInstance()
    private lateinit var view: View

    @Before
    fun setUp() {
        settings.ibgTheme = null
        Instabug.setTheme(InstabugColorTheme.InstabugColorThemeLight)
        InstabugCore.setFeatureEnabled("CUSTOM_FONT", false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = activity.layoutInflater.inflate(R.layout.instabug_in_app_notification, null)
    }

    private fun text(id: Int) = view.findViewById<TextView>(id)!!
    /**
     * The layout's background must be a ColorDrawable for this cast to work.
     */
    private fun background() = (view.findViewById<View>(R.id.instabug_notification_layout)!!.background as ColorDrawable).color

    @Test
    fun `the theme set styles the notification and stays as built`() {
        val builder = IBGTheme.Builder().setBackgroundColor(Color.BLUE).setPrimaryTextColor(Color.GREEN)
            .setSecondaryTextColor(Color.RED).setPrimaryTextStyle(Typeface.BOLD)
        settings.ibgTheme = builder.build()
        // Changed after build, so the blue background asserted below shows that the built theme
        // does not follow later builder changes.
        builder.setBackgroundColor(Color.YELLOW)
        // The reply button is tinted with this primary colour even while a theme is set.
        settings.primaryColor = Color.MAGENTA
        styleNotificationView(view)
        assertEquals(Color.BLUE, background())
        assertEquals(Color.GREEN, text(R.id.senderNameTextView).currentTextColor)
        assertEquals(Typeface.BOLD, text(R.id.senderNameTextView).typeface.style)
        assertEquals(Color.RED, text(R.id.senderMessageTextView).currentTextColor)
        assertEquals(Color.MAGENTA, text(R.id.replyButton).backgroundTintList!!.defaultColor)
        assertEquals(Color.WHITE, text(R.id.dismissButton).backgroundTintList!!.defaultColor)
    }

    @Test
    fun `without a theme the colour theme's colours apply, and the custom font when it is on`() {
        styleNotificationView(view)
        // The light colour theme's background and sender-name colour.
        assertEquals(Color.WHITE, background())
        assertEquals(0xFF4A4A4A.toInt(), text(R.id.senderNameTextView).currentTextColor)
        // Kept so the dark run can show the typeface changed once the custom font is on.
        val defaultFont = text(R.id.senderNameTextView).typeface

        Instabug.setTheme(InstabugColorTheme.InstabugColorThemeDark)
        InstabugCore.setFeatureEnabled("CUSTOM_FONT", true)
        styleNotificationView(view)
        // The same view restyled under the dark colour theme takes the dark colours.
        assertEquals(0xFF424242.toInt(), background())
        assertEquals(0xFFD7D7D7.toInt(), text(R.id.senderMessageTextView).currentTextColor)
        assertNotEquals(defaultFont, text(R.id.senderNameTextView).typeface)
    }
}
