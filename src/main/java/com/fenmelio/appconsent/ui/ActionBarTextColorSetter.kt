package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as
 * actionBarTextColor.
 */
internal class ActionBarTextColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    override fun invoke(it: String) {
        theme.actionBarTextColor = AppConsentTheme.getSafeColorValue(it)
    }
}
