package com.fenmelio.appconsent.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class AppConsentThemeCompanionLoadColors1_6(private val thisApply: AppConsentTheme) :
    Lambda<Unit>(1),
    Function1<String, Unit> {
    override fun invoke(it: String) {
        // The border must be set first, because buttonTextColor copies it on the next line.
        thisApply.buttonBorderColor = AppConsentTheme.getSafeColorValue(it)
        // Button text uses the same color as the border
        thisApply.buttonTextColor = thisApply.buttonBorderColor
    }
}
