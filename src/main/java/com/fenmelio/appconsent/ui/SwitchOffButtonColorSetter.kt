package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as
 * switchOffButtonColor.
 */
internal class SwitchOffButtonColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * Each call overwrites the previous switchOffButtonColor with the converted value.
     */
    override fun invoke(it: String) {
        theme.switchOffButtonColor = AppConsentTheme.getSafeColorValue(it)
    }
}
