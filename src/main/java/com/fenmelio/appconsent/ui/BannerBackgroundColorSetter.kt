package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as
 * bannerBackgroundColor.
 */
internal class BannerBackgroundColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    override fun invoke(it: String) {
        theme.bannerBackgroundColor = AppConsentTheme.getSafeColorValue(it)
    }
}
