package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.buttonSeeMandatoryFeature] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class ButtonSeeMandatoryFeatureTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * A missing translation sets this button text to null and wipes any earlier value; callers
     * must handle that.
     */
    override fun invoke(it: List<TranslatableText>) {
        // No fallback to the current value, unlike buttonSave and buttonClose.
        appConsentTheme.buttonSeeMandatoryFeature =
            AppConsentTheme.getTextValue(it, userLocale)
    }
}
