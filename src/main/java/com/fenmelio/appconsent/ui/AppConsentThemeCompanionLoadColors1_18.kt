package com.fenmelio.appconsent.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Single-argument callback that stores getSafeColorValue of the given string as statusBarColor.
 */
internal class AppConsentThemeCompanionLoadColors1_18(private val thisApply: AppConsentTheme) :
    Lambda<Unit>(1),
    Function1<String, Unit> {
    override fun invoke(it: String) {
        thisApply.statusBarColor = AppConsentTheme.getSafeColorValue(it)
    }
}
