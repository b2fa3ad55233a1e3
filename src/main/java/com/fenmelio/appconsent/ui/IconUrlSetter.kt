package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that writes the given string into iconUrl.
 */
internal class IconUrlSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * The string is stored unchanged as iconUrl and is not checked or converted here.
     */
    override fun invoke(it: String) {
        theme.iconUrl = it
    }
}
