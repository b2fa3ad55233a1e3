/*
 * Creates a store through the common object's consent provider on invocation.
 */
package com.fenmelio.appconsent.core

internal class AppConsentCommonInitCoreCreateStore(
    private val common: AppConsentCommon) {

    operator fun invoke() =
        common.mConsentProvider.createStore()
}
