/*
 * A no-argument function that asks the CoreInjector for a ConfigurationProvider on each call, so
 * any reuse is up to the injector.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.provider.ConfigurationProvider

internal class ProvideConfigurationProvider(private val coreInjector: CoreInjector) : () -> ConfigurationProvider {
    override fun invoke(): ConfigurationProvider {
        return coreInjector.provideConfigurationProvider()
    }
}
