package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.finishTitleText] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class FinishTitleTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * The finish title is updated only when userLocale resolves to a text; otherwise it keeps its
     * prior value.
     */
    override fun invoke(it: List<TranslatableText>) {
        // The elvis fallback stops a missing locale from clearing the title.
        appConsentTheme.finishTitleText =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.finishTitleText
    }
}
