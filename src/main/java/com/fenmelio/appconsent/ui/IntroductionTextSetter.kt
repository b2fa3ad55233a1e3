package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.introductionText] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class IntroductionTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * Runs once per list of translations; the value for userLocale replaces the current
     * introduction text. remoteTheme is held but never read here.
     */
    override fun invoke(it: List<TranslatableText>) {
        // A null lookup, such as an empty list or no match for the locale, keeps the existing
        // text instead of clearing it.
        appConsentTheme.introductionText =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.introductionText
    }
}
