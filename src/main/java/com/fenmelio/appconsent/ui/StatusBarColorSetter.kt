package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as statusBarColor.
 */
internal class StatusBarColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * Each call overwrites the previous statusBarColor with the converted value.
     */
    override fun invoke(it: String) {
        theme.statusBarColor = AppConsentTheme.getSafeColorValue(it)
    }
}
