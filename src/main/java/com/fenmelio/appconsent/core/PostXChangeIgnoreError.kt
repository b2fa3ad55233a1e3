/*
 * A singleton (Throwable) -> Unit handler that drops every error passed to it.
 */
package com.fenmelio.appconsent.core

internal object PostXChangeIgnoreError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // nothing
    }
}
