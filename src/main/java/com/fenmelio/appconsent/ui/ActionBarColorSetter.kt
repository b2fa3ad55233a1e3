package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as actionBarColor.
 */
internal class ActionBarColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    override fun invoke(it: String) {
        theme.actionBarColor = AppConsentTheme.getSafeColorValue(it)
    }
}
