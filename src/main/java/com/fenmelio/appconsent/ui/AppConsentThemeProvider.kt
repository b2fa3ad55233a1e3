package com.fenmelio.appconsent.ui

import com.fenmelio.appconsent.ui.di.UIInjector

/**
 * Resource helper to get the [AppConsentTheme] instance.
 */
internal object AppConsentThemeProvider : () -> AppConsentTheme {
    /**
     * Each call goes back to UIInjector, so every caller gets whatever instance it provides at
     * that moment; nothing is cached in this object.
     */
    override fun invoke(): AppConsentTheme = UIInjector.provideAppConsentTheme()
}
