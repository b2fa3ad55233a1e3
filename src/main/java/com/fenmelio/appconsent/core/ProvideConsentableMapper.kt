/*
 * A function object that asks the CoreInjector for a ConsentableMapper each time it is called.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.model.mapper.ConsentableMapper

internal class ProvideConsentableMapper(private val coreInjector: CoreInjector) : () -> ConsentableMapper {
    override fun invoke(): ConsentableMapper {
        return coreInjector.provideConsentableMapper()
    }
}
