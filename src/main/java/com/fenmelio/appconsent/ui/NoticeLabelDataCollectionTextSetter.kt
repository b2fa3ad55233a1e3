package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.noticeLabelDataCollectionText] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class NoticeLabelDataCollectionTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * The data collection label is overwritten only when a translation is found; an empty list or
     * no locale match keeps the current text.
     */
    override fun invoke(it: List<TranslatableText>) {
        // On a miss, the current value is reassigned, so the field never becomes null here unless
        // it already was.
        appConsentTheme.noticeLabelDataCollectionText =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.noticeLabelDataCollectionText
    }
}
