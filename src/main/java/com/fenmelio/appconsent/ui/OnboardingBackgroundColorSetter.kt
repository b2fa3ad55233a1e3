package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that stores getSafeColorValue of the given string as
 * onboardingBackgroundColor.
 */
internal class OnboardingBackgroundColorSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * IntroductionActivity paints its whole content view with the value stored here.
     */
    override fun invoke(it: String) {
        theme.onboardingBackgroundColor = AppConsentTheme.getSafeColorValue(it)
    }
}
