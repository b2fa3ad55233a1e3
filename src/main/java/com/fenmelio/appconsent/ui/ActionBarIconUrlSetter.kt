package com.fenmelio.appconsent.ui

internal class ActionBarIconUrlSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * The string is stored unchanged as actionBarIconUrl and is not checked or converted here.
     */
    override fun invoke(it: String) {
        theme.actionBarIconUrl = it
    }
}
