/*
 * Returns the reducer held by the common object's reducer repository.
 */
package com.fenmelio.appconsent.core

internal class AppConsentCommonInitCoreReducer(
    private val common: AppConsentCommon) {

    operator fun invoke() =
        common.mReducerRepository.getReducer()
}
