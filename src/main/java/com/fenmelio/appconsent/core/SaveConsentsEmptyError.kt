/*
 * No-op error callback that discards any Throwable passed to it.
 */
package com.fenmelio.appconsent.core

/**
 * @suppress
 */
internal object SaveConsentsEmptyError : (Throwable) -> Unit {
  override fun invoke(value: Throwable) {}
}
