/*
 * A zero-argument function object that does nothing when invoked.
 */
package com.fenmelio.appconsent.core

private object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
