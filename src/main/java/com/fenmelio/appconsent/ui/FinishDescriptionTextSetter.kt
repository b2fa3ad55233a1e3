package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.finishDescriptionText] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class FinishDescriptionTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * The finish description changes only on a successful lookup; an empty list keeps the current
     * description.
     */
    override fun invoke(it: List<TranslatableText>) {
        // The elvis fallback means a null from getTextValue never overwrites an existing
        // description.
        appConsentTheme.finishDescriptionText =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.finishDescriptionText
    }
}
