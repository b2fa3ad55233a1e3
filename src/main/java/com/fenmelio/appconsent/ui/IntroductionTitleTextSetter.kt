package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.introductionTitleText] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class IntroductionTitleTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * Same fallback rule as the other setters: the title changes only when getTextValue finds a
     * value for userLocale.
     */
    override fun invoke(it: List<TranslatableText>) {
        // If there is no translation, the elvis operator writes back the current value, so the
        // assignment leaves it unchanged.
        appConsentTheme.introductionTitleText =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.introductionTitleText
    }
}
