/*
 * A function object that asks the CoreInjector for a ConsentRepository each time it is called.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.repository.ConsentRepository

internal class ProvideConsentRepository(private val coreInjector: CoreInjector) : () -> ConsentRepository {
    override fun invoke(): ConsentRepository {
        return coreInjector.provideConsentRepository()
    }
}
