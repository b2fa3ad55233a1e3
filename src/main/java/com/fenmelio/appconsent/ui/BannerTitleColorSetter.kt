package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as bannerTitleColor.
 */
internal class BannerTitleColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    override fun invoke(it: String) {
        theme.bannerTitleColor = AppConsentTheme.getSafeColorValue(it)
    }
}
