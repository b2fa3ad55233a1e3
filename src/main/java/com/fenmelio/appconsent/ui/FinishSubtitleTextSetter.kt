package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.finishSubtitleText] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class FinishSubtitleTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * The finish subtitle keeps its previous value when no translation matches userLocale.
     */
    override fun invoke(it: List<TranslatableText>) {
        // On a failed lookup, the existing value is written back, so the subtitle is unchanged.
        appConsentTheme.finishSubtitleText =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.finishSubtitleText
    }
}
