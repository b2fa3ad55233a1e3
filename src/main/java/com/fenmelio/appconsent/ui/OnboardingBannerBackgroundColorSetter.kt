package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as the onboarding
 * banner background.
 */
internal class OnboardingBannerBackgroundColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * Only the getSafeColorValue result is stored, never the raw string.
     */
    override fun invoke(it: String) {
        theme.onboardingBannerBackgroundColor = AppConsentTheme.getSafeColorValue(it)
    }
}
