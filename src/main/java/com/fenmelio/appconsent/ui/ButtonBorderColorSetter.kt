package com.fenmelio.appconsent.ui

internal class ButtonBorderColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    override fun invoke(it: String) {
        // The border must be set first, because buttonTextColor copies it on the next line.
        theme.buttonBorderColor = AppConsentTheme.getSafeColorValue(it)
        // Button text uses the same color as the border
        theme.buttonTextColor = theme.buttonBorderColor
    }
}
