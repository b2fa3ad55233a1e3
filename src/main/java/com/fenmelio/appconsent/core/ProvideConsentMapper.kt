/*
 * A function object that fetches a ConsentMapper from the CoreInjector every time it is invoked.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.model.mapper.ConsentMapper

internal class ProvideConsentMapper(private val coreInjector: CoreInjector) : () -> ConsentMapper {
    override fun invoke(): ConsentMapper {
        return coreInjector.provideConsentMapper()
    }
}
