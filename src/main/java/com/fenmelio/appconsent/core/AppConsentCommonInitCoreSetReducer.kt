/*
 * Passes a reducer string to the common object's consent provider.
 */
package com.fenmelio.appconsent.core

internal class AppConsentCommonInitCoreSetReducer(
    private val common: AppConsentCommon) {

    operator fun invoke(reducer: String) =
        common.mConsentProvider.setReducer(reducer)
}
