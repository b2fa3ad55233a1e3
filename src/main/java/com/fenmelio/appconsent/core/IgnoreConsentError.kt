/*
 * An error callback that swallows any Throwable passed to it.
 */
package com.fenmelio.appconsent.core

private object IgnoreConsentError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = Unit
}
