package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.introductionDetailsText] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class IntroductionDetailsTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * Unlike most setters here, a lookup miss is not guarded, so this field can be set to null.
     */
    override fun invoke(it: List<TranslatableText>) {
        // No elvis fallback, so an empty list or a missing locale clears any earlier details text.
        appConsentTheme.introductionDetailsText =
            AppConsentTheme.getTextValue(it, userLocale)
    }
}
