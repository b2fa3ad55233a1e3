/*
 * Callable that resolves a list of translatable texts for the given locale and stores the result
 * as the theme's introduction conclusion text.
 */
package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

internal class IntroductionConclusionTextSetter(
    private val theme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val locale: Locale
) : (List<TranslatableText>) -> Unit {
    override fun invoke(it: List<TranslatableText>) {
        // A null lookup result is assigned as is.
        theme.introductionConclusionText =
            AppConsentTheme.getTextValue(it, locale)
    }
}
