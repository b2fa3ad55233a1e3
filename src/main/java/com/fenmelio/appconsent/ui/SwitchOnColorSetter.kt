package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as switchOnColor.
 */
internal class SwitchOnColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * Each call overwrites the previous switchOnColor with the converted value.
     */
    override fun invoke(it: String) {
        theme.switchOnColor = AppConsentTheme.getSafeColorValue(it)
    }
}
