package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as switchUnsetColor.
 */
internal class SwitchUnsetColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * Each call overwrites the previous switchUnsetColor with the converted value.
     */
    override fun invoke(it: String) {
        theme.switchUnsetColor = AppConsentTheme.getSafeColorValue(it)
    }
}
