/*
 * A function object that asks the CoreInjector for a ReducerRepository each time it is called.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.repository.ReducerRepository

internal class ProvideReducerRepository(private val coreInjector: CoreInjector) : () -> ReducerRepository {
    override fun invoke(): ReducerRepository {
        return coreInjector.provideReducerRepository()
    }
}
