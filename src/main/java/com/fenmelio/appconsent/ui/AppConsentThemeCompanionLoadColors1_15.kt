package com.fenmelio.appconsent.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Single-argument callback that stores getSafeColorValue of the given string as
 * switchOnButtonColor.
 */
internal class AppConsentThemeCompanionLoadColors1_15(private val thisApply: AppConsentTheme) :
    Lambda<Unit>(1),
    Function1<String, Unit> {
    override fun invoke(it: String) {
        thisApply.switchOnButtonColor = AppConsentTheme.getSafeColorValue(it)
    }
}
