/*
 * The two color themes, light and dark, the SDK can use.
 */
package com.instabug.library

enum class InstabugColorTheme {
    InstabugColorThemeLight,
    InstabugColorThemeDark
}
