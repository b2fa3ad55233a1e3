package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as
 * switchUnsetButtonColor.
 */
internal class SwitchUnsetButtonColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * Each call overwrites the previous switchUnsetButtonColor with the converted value.
     */
    override fun invoke(it: String) {
        theme.switchUnsetButtonColor = AppConsentTheme.getSafeColorValue(it)
    }
}
