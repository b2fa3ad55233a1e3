/*
 * A function object that asks the CoreInjector for an XchangeRepository each time it is called.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.repository.XchangeRepository

internal class ProvideXchangeRepository(private val coreInjector: CoreInjector) : () -> XchangeRepository {
    override fun invoke(): XchangeRepository {
        return coreInjector.provideXchangeRepository()
    }
}
