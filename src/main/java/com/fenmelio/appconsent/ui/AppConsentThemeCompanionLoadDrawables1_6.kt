package com.fenmelio.appconsent.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class AppConsentThemeCompanionLoadDrawables1_6(private val thisApply: AppConsentTheme) :
    Lambda<Unit>(1),
    Function1<String, Unit> {
    /**
     * The string is stored unchanged as actionBarIconUrl and is not checked or converted here.
     */
    override fun invoke(it: String) {
        thisApply.actionBarIconUrl = it
    }
}
