package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import java.util.Locale

/**
 * Resource helper to set the [AppConsentTheme.noticeActionBarTitle] from a selected [Locale].
 * @property appConsentTheme theme instance to update
 * @property remoteTheme data source related to the notice theme
 * @property userLocale locale used to pick the text
 */
internal class NoticeActionBarTitleTextSetter(
    private val appConsentTheme: AppConsentTheme,
    private val remoteTheme: RemoteTheme,
    private val userLocale: Locale
) : (@JvmSuppressWildcards List<TranslatableText>) -> Unit {
    /**
     * The action bar title keeps its previous value when the list holds no text for userLocale.
     */
    override fun invoke(it: List<TranslatableText>) {
        // The elvis operator makes a failed lookup leave the title as it was.
        appConsentTheme.noticeActionBarTitle =
            AppConsentTheme.getTextValue(it, userLocale) ?: appConsentTheme.noticeActionBarTitle
    }
}
