package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.buttonSave] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class ButtonSaveTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * When userLocale has no match, the save label keeps its previous value instead of going null.
     */
    override fun invoke(it: List<TranslatableText>) {
        // The elvis fallback means an empty list never erases a label that was already set.
        appConsentTheme.buttonSave =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.buttonSave
    }
}
