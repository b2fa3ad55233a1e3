package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that writes the given string into onboardingImageUrl.
 */
internal class OnboardingImageUrlSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * The string is stored unchanged as onboardingImageUrl and is not checked or converted here.
     */
    override fun invoke(it: String) {
        theme.onboardingImageUrl = it
    }
}
