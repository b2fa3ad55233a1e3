package com.fenmelio.appconsent.ui.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenmelio.appconsent.core.AppConsentCore
import com.fenmelio.appconsent.ui.AppConsentTheme

/**
 * Holds the core and the theme that AppConsentUI sets up, for the consent screens.
 */
internal object UIInjector {
    /**
     * Init must run before any provide call, since reading an unset lateinit property throws.
     */
    private lateinit var appConsentCore: AppConsentCore
    private lateinit var appConsentTheme: AppConsentTheme

    fun init(appConsentCore: AppConsentCore, appConsentTheme: AppConsentTheme) {
        this.appConsentCore = appConsentCore
        this.appConsentTheme = appConsentTheme
    }

    fun provideAppConsentCore() = appConsentCore

    fun provideAppConsentTheme() = appConsentTheme

    // The screens' view models are made from the core.
    fun provideViewModelFactory() = object : ViewModelProvider.Factory {
        // Every view model made here needs a public constructor taking only AppConsentCore, or
        // getConstructor throws.
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            modelClass.getConstructor(AppConsentCore::class.java).newInstance(appConsentCore)
    }
}
