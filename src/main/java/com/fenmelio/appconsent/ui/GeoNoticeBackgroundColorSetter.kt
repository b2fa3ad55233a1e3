package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as
 * geoNoticeBackgroundColor.
 */
internal class GeoNoticeBackgroundColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * GeolocationActivity paints its whole content view with the value stored here.
     */
    override fun invoke(it: String) {
        theme.geoNoticeBackgroundColor = AppConsentTheme.getSafeColorValue(it)
    }
}
