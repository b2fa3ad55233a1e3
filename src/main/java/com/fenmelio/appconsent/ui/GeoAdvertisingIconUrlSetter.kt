package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that writes the given string into geoAdvertisingIconUrl.
 */
internal class GeoAdvertisingIconUrlSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * The string is stored unchanged as geoAdvertisingIconUrl and is not checked or converted
     * here.
     */
    override fun invoke(it: String) {
        theme.geoAdvertisingIconUrl = it
    }
}
