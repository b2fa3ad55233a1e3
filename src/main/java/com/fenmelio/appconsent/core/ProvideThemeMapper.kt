/*
 * A function object that fetches a ThemeMapper from the CoreInjector every time it is invoked.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.model.mapper.ThemeMapper

internal class ProvideThemeMapper(private val coreInjector: CoreInjector) : () -> ThemeMapper {
    override fun invoke(): ThemeMapper {
        return coreInjector.provideThemeMapper()
    }
}
