/*
 * A function object that gets a StateDao from the CoreInjector on every invocation.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.dao.StateDao
import com.fenmelio.appconsent.core.di.CoreInjector

internal class ProvideStateDao(private val coreInjector: CoreInjector) : () -> StateDao {
    override fun invoke(): StateDao {
        return coreInjector.provideStateDao()
    }
}
