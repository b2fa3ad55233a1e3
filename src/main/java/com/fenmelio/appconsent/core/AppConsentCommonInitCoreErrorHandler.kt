/*
 * Forwards each throwable unchanged to the wrapped error callback.
 */
package com.fenmelio.appconsent.core

internal class AppConsentCommonInitCoreErrorHandler(
    private val error: (Throwable) -> Unit) {

    operator fun invoke(throwable: Throwable) {
        error.invoke(throwable)
    }
}
