package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.buttonClose] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class ButtonCloseTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * The close label changes only when a translation for userLocale exists; otherwise it stays as
     * it was.
     */
    override fun invoke(it: List<TranslatableText>) {
        // Writing back the current value on a miss keeps the field unchanged rather than cleared.
        appConsentTheme.buttonClose =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.buttonClose
    }
}
