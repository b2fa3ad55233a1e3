package com.fenmelio.appconsent.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class AppConsentThemeCompanionLoadColors1_2(private val thisApply: AppConsentTheme) :
    Lambda<Unit>(1),
    Function1<String, Unit> {
    override fun invoke(it: String) {
        thisApply.copyrightColor = AppConsentTheme.getSafeColorValue(it)
    }
}
