/*
 * A function object that fetches a ConsentProvider from the CoreInjector every time it is invoked.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.provider.ConsentProvider

internal class ProvideConsentProvider(private val coreInjector: CoreInjector) : () -> ConsentProvider {
    override fun invoke(): ConsentProvider {
        return coreInjector.provideConsentProvider()
    }
}
