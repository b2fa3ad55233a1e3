/*
 * A function object that fetches an XChangeProvider from the CoreInjector every time it is
 * invoked.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.provider.XChangeProvider

internal class ProvideXChangeProvider(private val coreInjector: CoreInjector) : () -> XChangeProvider {
    override fun invoke(): XChangeProvider {
        return coreInjector.provideXChangeProvider()
    }
}
