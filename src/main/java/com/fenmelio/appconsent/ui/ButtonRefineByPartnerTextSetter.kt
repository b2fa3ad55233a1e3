package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.buttonRefineByPartner] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class ButtonRefineByPartnerTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * The refine-by-partner label is replaced only on a successful locale lookup, so partial
     * remote data keeps earlier text.
     */
    override fun invoke(it: List<TranslatableText>) {
        // The fallback to the current value guards against a null result from getTextValue.
        appConsentTheme.buttonRefineByPartner =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.buttonRefineByPartner
    }
}
