/*
 * No-op completion callback that ignores the Boolean result of a save.
 */
package com.fenmelio.appconsent.core

/**
 * @suppress
 */
internal object SaveConsentsEmptyComplete : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {}
}
