package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.noticeLabelOtherUsageText] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class NoticeLabelOtherUsageTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * The other-usage label follows the keep-on-miss rule: only a found translation replaces it.
     */
    override fun invoke(it: List<TranslatableText>) {
        // A null result from getTextValue falls back to the existing label.
        appConsentTheme.noticeLabelOtherUsageText =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.noticeLabelOtherUsageText
    }
}
