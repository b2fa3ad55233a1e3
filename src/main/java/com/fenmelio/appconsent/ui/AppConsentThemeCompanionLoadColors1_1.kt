package com.fenmelio.appconsent.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Single-argument callback that writes the given string, passed through getSafeColorValue, into
 * textColor.
 */
internal class AppConsentThemeCompanionLoadColors1_1(private val thisApply: AppConsentTheme) :
    Lambda<Unit>(1),
    Function1<String, Unit> {
    override fun invoke(it: String) {
        thisApply.textColor = AppConsentTheme.getSafeColorValue(it)
    }
}
