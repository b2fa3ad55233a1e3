/*
 * A function object that fetches a VendorMapper from the CoreInjector every time it is invoked.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.model.mapper.VendorMapper

internal class ProvideVendorMapper(private val coreInjector: CoreInjector) : () -> VendorMapper {
    override fun invoke(): VendorMapper {
        return coreInjector.provideVendorMapper()
    }
}
