/*
 * A function object that fetches a UserProvider from the CoreInjector every time it is invoked.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.provider.UserProvider

internal class ProvideUserProvider(private val coreInjector: CoreInjector) : () -> UserProvider {
    override fun invoke(): UserProvider {
        return coreInjector.provideUserProvider()
    }
}
