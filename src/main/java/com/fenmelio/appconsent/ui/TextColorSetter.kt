package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that writes the given string, passed through getSafeColorValue, into
 * textColor.
 */
internal class TextColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * Each call overwrites the previous textColor with the converted value.
     */
    override fun invoke(it: String) {
        theme.textColor = AppConsentTheme.getSafeColorValue(it)
    }
}
