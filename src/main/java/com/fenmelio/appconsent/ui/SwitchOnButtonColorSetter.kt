package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as
 * switchOnButtonColor.
 */
internal class SwitchOnButtonColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * Each call overwrites the previous switchOnButtonColor with the converted value.
     */
    override fun invoke(it: String) {
        theme.switchOnButtonColor = AppConsentTheme.getSafeColorValue(it)
    }
}
