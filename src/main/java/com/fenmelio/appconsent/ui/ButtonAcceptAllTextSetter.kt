package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Function object that sets the accept-all button label from translations matching the given
 * locale.
 */
internal class ButtonAcceptAllTextSetter(
    private val theme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val locale: Locale
) : (List<TranslatableText>) -> Unit {
    override fun invoke(it: List<TranslatableText>) {
        // When no translation is found, the current label is kept rather than cleared.
        theme.buttonAcceptAllText =
            AppConsentTheme.getTextValue(it, locale) ?: theme.buttonAcceptAllText
    }
}
