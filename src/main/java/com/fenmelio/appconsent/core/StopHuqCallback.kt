/*
 * Callback that does nothing when invoked and simply returns Unit.
 */
package com.fenmelio.appconsent.core

internal object StopHuqCallback : () -> Unit {
    override fun invoke() {
    }
}
