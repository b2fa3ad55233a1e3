package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as separatorColor.
 */
internal class SeparatorColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * Each call overwrites the previous separatorColor with the converted value.
     */
    override fun invoke(it: String) {
        theme.separatorColor = AppConsentTheme.getSafeColorValue(it)
    }
}
