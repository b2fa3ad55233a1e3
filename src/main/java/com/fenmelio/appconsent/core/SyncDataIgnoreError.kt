/*
 * Error handler that discards every Throwable it is given, returning Unit.
 */
package com.fenmelio.appconsent.core

internal object SyncDataIgnoreError : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Unit
}
