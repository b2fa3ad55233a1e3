package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as switchOffColor.
 */
internal class SwitchOffColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * Each call overwrites the previous switchOffColor with the converted value.
     */
    override fun invoke(it: String) {
        theme.switchOffColor = AppConsentTheme.getSafeColorValue(it)
    }
}
