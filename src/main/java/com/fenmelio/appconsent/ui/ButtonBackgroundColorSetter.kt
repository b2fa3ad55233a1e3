package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as
 * buttonBackgroundColor.
 */
internal class ButtonBackgroundColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    override fun invoke(it: String) {
        theme.buttonBackgroundColor = AppConsentTheme.getSafeColorValue(it)
    }
}
