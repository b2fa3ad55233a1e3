/*
 * An update error callback that drops any Throwable without acting.
 */
package com.fenmelio.appconsent.core

private object IgnoreUpdateError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = Unit
}
